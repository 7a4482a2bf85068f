// Stand-in for Minecraft 1.18.2 (net.minecraft.client.multiplayer.resolver.ServerAddress): only the members the mod uses.
package net.minecraft.client.multiplayer.resolver;

public final class ServerAddress {
    private final String host;
    private final int port;

    /**
     * Accepts any port unchecked, unlike the game, whose constructor goes through
     * HostAndPort.fromParts and throws on ports outside 0 to 65535.
     */
    public ServerAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String m_171863_() {
        return host;
    }

    public int m_171866_() {
        return port;
    }
}
