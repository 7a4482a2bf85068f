// Stand-in for Minecraft 1.18.2 (net.minecraft.client.multiplayer.resolver.ServerRedirectHandler): only the members the mod uses.
package net.minecraft.client.multiplayer.resolver;

import java.util.Optional;

@FunctionalInterface
public interface ServerRedirectHandler {
    Optional<ServerAddress> m_171901_(ServerAddress address);
}
