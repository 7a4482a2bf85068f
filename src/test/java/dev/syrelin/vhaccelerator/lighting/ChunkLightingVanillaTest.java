/*
 * Launches a server with optimizeChunkLighting set to false, checks that LayerLightSectionStorage
 * then does not implement LightSectionStorageAccess, and confirms that the shared scenario yields
 * the VANILLA string on its own, which is the expected value the job-on test relies on.
 */
package dev.syrelin.vhaccelerator.lighting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import dev.syrelin.vhaccelerator.TestLaunch;
import net.minecraft.world.level.lighting.LayerLightSectionStorage;
import org.junit.jupiter.api.Test;

class ChunkLightingVanillaTest {
    @Test
    void withTheJobOffTheStandInGivesTheExpectedLightLevels() throws Exception {
        // This config text turns the chunk lighting job off for this launch.
        var server = TestLaunch.server("[optimizations]\noptimizeChunkLighting = false\n");
        assertFalse(LightSectionStorageAccess.class.isAssignableFrom(LayerLightSectionStorage.class));
        assertEquals(ChunkLightingTest.VANILLA, ChunkLightingTest.scenario(server.m_129783_()));
    }
}
