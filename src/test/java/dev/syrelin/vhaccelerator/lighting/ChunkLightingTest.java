/*
 * Runs a fixed light-engine scenario and compares its text result with VANILLA. With the chunk
 * lighting job on, LayerLightSectionStorage implements LightSectionStorageAccess, and the light
 * levels must still match the expected string. The scenario changes the states of sections 0 to 2
 * in chunk (0, 0) between steps. Each step checks two blocks, runs all pending updates and then
 * writes one line that maps every section's light.
 */
package dev.syrelin.vhaccelerator.lighting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.syrelin.vhaccelerator.TestLaunch;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.lighting.LayerLightSectionStorage;
import net.minecraft.world.level.lighting.LevelLightEngine;
import org.junit.jupiter.api.Test;

class ChunkLightingTest {
    /** What the stand-in's own light storages give for {@link #scenario}; ChunkLightingVanillaTest checks it with the job off. */
    static final String VANILLA = "00000 00000 00000 00000 0FFFF 00000 \n"
            + "0000- 0000- 0000- 0000- 0FFF- 0000- \n"
            + "-000- -000- -000- -000- -FFF- -000- \n"
            + "----- ----- ----- ----- ----- ----- \n";

    /** Sections come and go in one column while sky sources are on; each step lists every section's light per layer. */
    static String scenario(BlockGetter level) {
        // The engine has both block and sky light enabled and reads chunks from the given level.
        LevelLightEngine engine = new LevelLightEngine(() -> level, true, true);
        ChunkPos chunk = new ChunkPos(0, 0);
        StringBuilder out = new StringBuilder();
        engine.m_141940_(chunk, true);
        for (int y = 0; y < 3; y++) {
            engine.m_6191_(SectionPos.m_123196_(chunk, y), false);
        }
        // For example, the first step checks block (1, 40, 5), which is in section 2 of chunk 0,
        // and block (17, 24, 5), which is in section 1 of chunk 1.
        step(engine, out, 1, 40, 5);
        engine.m_6191_(SectionPos.m_123196_(chunk, 2), true);
        step(engine, out, 1, 20, 9);
        engine.m_6191_(SectionPos.m_123196_(chunk, 1), true);
        engine.m_6191_(SectionPos.m_123196_(chunk, 0), true);
        engine.m_6191_(SectionPos.m_123196_(chunk, 1), false);
        step(engine, out, 2, 30, 2);
        engine.m_141940_(chunk, false);
        engine.m_6191_(SectionPos.m_123196_(chunk, 1), true);
        step(engine, out, 3, 18, 3);
        // Every step drains its updates, so no light work may remain at the end.
        assertFalse(engine.hasLightWork());
        return out.toString();
    }

    /**
     * The second position is 16 blocks east and 16 blocks lower, which puts it in the next chunk
     * and one section down; the limit of 1000 updates lets each step finish its work.
     */
    private static void step(LevelLightEngine engine, StringBuilder out, int x, int y, int z) {
        engine.checkBlock(new BlockPos(x, y, z));
        engine.checkBlock(new BlockPos(x + 16, y - 16, z));
        engine.runUpdates(1000, true, false);
        for (LightLayer layer : new LightLayer[] {LightLayer.BLOCK, LightLayer.SKY}) {
            for (int sx = -1; sx <= 1; sx++) {
                for (int sy = -1; sy <= 3; sy++) {
                    DataLayer data = engine.getDataLayerData(layer, SectionPos.m_123196_(new ChunkPos(sx, 0), sy));
                    int sum = 0;
                    // The index i is split into x = i & 15, z = (i >> 4) & 15 and y = i >> 8,
                    // which visits all 4096 cells; a sum of 15 * 4096 = 61440 means every cell is
                    // at level 15.
                    for (int i = 0; data != null && i < 4096; i++) {
                        sum += data.get(i & 15, i >> 8, i >> 4 & 15);
                    }
                    // No layer, a dark layer, a fully lit one, or anything else.
                    out.append(data == null ? '-' : sum == 0 ? '0' : sum == 15 * 4096 ? 'F' : '?');
                }
                // Each line holds the block layer and then the sky layer, with five sections from
                // -1 to 3 for each of chunks -1, 0 and 1; for example, "0FFFF" in the sky layer of
                // chunk 0 means section -1 is dark and sections 0 to 3 are fully lit.
                out.append(' ');
            }
        }
        out.append('\n');
    }

    @Test
    void sectionStoragesGiveTheSameLightLevelsAsWithoutTheJob() throws Exception {
        DedicatedServer server = TestLaunch.server("");
        // This confirms the job is active, so that the comparison below really exercises it.
        assertTrue(LightSectionStorageAccess.class.isAssignableFrom(LayerLightSectionStorage.class));
        assertEquals(VANILLA, scenario(server.m_129783_()));
    }
}
