// Stand-in for Minecraft 1.18.2 (net.minecraft.client.multiplayer.resolver.ResolvedServerAddress): only the members the mod uses.
package net.minecraft.client.multiplayer.resolver;

import java.net.InetSocketAddress;

public interface ResolvedServerAddress {
    InetSocketAddress asInetSocketAddress();

    static ResolvedServerAddress m_171845_(InetSocketAddress address) {
        return () -> address;
    }
}
