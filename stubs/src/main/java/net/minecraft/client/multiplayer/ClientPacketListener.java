// Stand-in for Minecraft 1.18.2 (net.minecraft.client.multiplayer.ClientPacketListener): only the members the mod uses.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.SectionPos;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ClientPacketListener implements PacketListener {
    private final Connection f_104885_;
    private ClientLevel f_104889_;

    public ClientPacketListener(Connection connection, ClientLevel level) {
        this.f_104885_ = connection;
        this.f_104889_ = level;
    }

    @Override
    public void m_7026_(Component reason) {
        // This stub ignores the reason and opens no screen, unlike Minecraft, which clears the
        // level and then opens a disconnected screen showing the reason.
        Minecraft.m_91087_().clearLevel(null);
    }

    @Override
    public Connection m_6198_() {
        return f_104885_;
    }

    // The chunk is gone: its sections stop taking light and the chunk counts as lit again.
    public void queueLightUpdate(ClientboundForgetLevelChunkPacket packet) {
        ChunkPos chunkPos = new ChunkPos(packet.m_132149_(), packet.m_132152_());
        this.f_104889_.m_194171_(() -> {
            LevelLightEngine lightEngine = this.f_104889_.m_5518_();
            for (int y = this.f_104889_.m_151560_(); y < this.f_104889_.m_151561_(); ++y) {
                lightEngine.m_6191_(SectionPos.m_123196_(chunkPos, y), true);
            }
            lightEngine.m_141940_(chunkPos, false);
            this.f_104889_.m_197405_(chunkPos.f_45578_, chunkPos.f_45579_);
        });
    }
}
