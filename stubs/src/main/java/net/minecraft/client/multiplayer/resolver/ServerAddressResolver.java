// Stand-in for Minecraft 1.18.2 (net.minecraft.client.multiplayer.resolver.ServerAddressResolver): only the members the mod uses.
package net.minecraft.client.multiplayer.resolver;

import java.util.Optional;

@FunctionalInterface
public interface ServerAddressResolver {
    Optional<ResolvedServerAddress> m_171879_(ServerAddress address);
}
