/*
 * Replaces ClientPacketListener.queueLightUpdate for chunk-forget packets. It reads the chunk
 * coordinates, queues its own task through m_194171_ on the client level, and cancels the original
 * body. The task calls m_141940_ with false on the level's light engine. It then calls m_5687_
 * with null data for block and sky light over one section range, and m_6191_ over a second range.
 * It ends with m_197405_ on the column.
 */
package dev.syrelin.vhaccelerator.mixin.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.SectionPos;
import net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientPacketListener.class)
public abstract class ClientPacketListenerLightUnloadMixin {
    @Shadow
    private ClientLevel f_104889_;

    @Inject(method = "queueLightUpdate(Lnet/minecraft/network/protocol/game/ClientboundForgetLevelChunkPacket;)V", at = @At("HEAD"), cancellable = true)
    private void vhaccelerator$queueCleanLightRemoval(ClientboundForgetLevelChunkPacket packet, CallbackInfo callback) {
        // The coordinates are copied out now, so the queued task keeps two ints rather than the
        // packet.
        int chunkX = packet.m_132149_();
        int chunkZ = packet.m_132152_();
        this.f_104889_.m_194171_(() -> {
            var lightEngine = this.f_104889_.m_5518_();
            var chunkPos = new ChunkPos(chunkX, chunkZ);
            lightEngine.m_141940_(chunkPos, false);
            // This range comes from the light engine (m_164447_ to m_164448_), but the next loop
            // takes its range from the level, so the two can differ.
            for (int y = lightEngine.m_164447_(); y < lightEngine.m_164448_(); ++y) {
                var sectionPos = SectionPos.m_123196_(chunkPos, y);
                lightEngine.m_5687_(LightLayer.BLOCK, sectionPos, null, true);
                lightEngine.m_5687_(LightLayer.SKY, sectionPos, null, true);
            }
            for (int y = this.f_104889_.m_151560_(); y < this.f_104889_.m_151561_(); ++y) {
                lightEngine.m_6191_(SectionPos.m_123196_(chunkPos, y), true);
            }
            this.f_104889_.m_197405_(chunkX, chunkZ);
        });
        // Cancelling stops the vanilla body from queueing its own work for the same packet.
        callback.cancel();
    }
}
