// Stand-in for Minecraft 1.18.2 (net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket): only the members the mod uses.
package net.minecraft.network.protocol.game;

public class ClientboundForgetLevelChunkPacket {
    private final int x;
    private final int z;

    public ClientboundForgetLevelChunkPacket(int x, int z) {
        this.x = x;
        this.z = z;
    }

    public int m_132149_() {
        return this.x;
    }

    public int m_132152_() {
        return this.z;
    }
}
