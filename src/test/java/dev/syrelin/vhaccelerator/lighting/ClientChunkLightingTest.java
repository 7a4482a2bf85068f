/*
 * Tests that a client forgetting a chunk leaves none of its light data behind. It launches a
 * client, gives chunk (2, 3) block and sky data in the client level's light engine, and then
 * queues a forget packet through the connection. After one client tick and one update run, every
 * section in the engine's range must have no block or sky data, no light work may be pending, and
 * the chunk must report that its light is ready.
 */
package dev.syrelin.vhaccelerator.lighting;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.syrelin.vhaccelerator.TestLaunch;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.SectionPos;
import net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.lighting.LevelLightEngine;
import org.junit.jupiter.api.Test;

class ClientChunkLightingTest {
    @Test
    void forgettingAChunkClearsItsLightSections() throws Exception {
        Minecraft mc = TestLaunch.client("", "");
        ClientLevel level = mc.f_91073_;
        LevelLightEngine engine = level.m_5518_();
        ChunkPos chunk = new ChunkPos(2, 3);
        engine.m_141940_(chunk, true);
        for (int y = 0; y < 4; y++) {
            engine.m_6191_(SectionPos.m_123196_(chunk, y), false);
        }
        // A zero-filled 2048-byte array gives the block data layer for section 1.
        engine.m_5687_(LightLayer.BLOCK, SectionPos.m_123196_(chunk, 1), new DataLayer(new byte[2048]), true);
        engine.runUpdates(100, true, false);
        assertNotNull(engine.getDataLayerData(LightLayer.BLOCK, SectionPos.m_123196_(chunk, 1)));
        // Sky data is present at section 4, which is above the four sections whose state was set.
        assertNotNull(engine.getDataLayerData(LightLayer.SKY, SectionPos.m_123196_(chunk, 4)));
        // This sky data is given after the last update run, so the loop below also covers a
        // section whose data was set after the updates before the forget.
        engine.m_5687_(LightLayer.SKY, SectionPos.m_123196_(chunk, 2), new DataLayer(new byte[2048]), true);

        // The forget is queued rather than handled at once; the tick processes it, and the
        // following runUpdates applies what it queued.
        mc.m_91403_().queueLightUpdate(new ClientboundForgetLevelChunkPacket(2, 3));
        mc.tick();
        engine.runUpdates(100, true, false);
        // The loop spans every section between the two bounds the engine reports, not only the
        // sections used above.
        for (int y = engine.m_164447_(); y < engine.m_164448_(); y++) {
            assertNull(engine.getDataLayerData(LightLayer.BLOCK, SectionPos.m_123196_(chunk, y)));
            assertNull(engine.getDataLayerData(LightLayer.SKY, SectionPos.m_123196_(chunk, y)));
        }
        assertFalse(engine.hasLightWork());
        assertTrue(level.isLightReady(2, 3));
    }
}
