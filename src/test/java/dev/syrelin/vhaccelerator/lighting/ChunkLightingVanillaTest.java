package dev.syrelin.vhaccelerator.lighting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import dev.syrelin.vhaccelerator.TestLaunch;
import net.minecraft.world.level.lighting.LayerLightSectionStorage;
import org.junit.jupiter.api.Test;

class ChunkLightingVanillaTest {
    @Test
    void withTheJobOffTheStandInGivesTheExpectedLightLevels() throws Exception {
        var level = TestLaunch.server("[optimizations]\noptimizeChunkLighting = false\n").m_129783_();
        assertFalse(LightSectionStorageAccess.class.isAssignableFrom(LayerLightSectionStorage.class));
        assertEquals(ChunkLightingTest.VANILLA, ChunkLightingTest.scenario(level));
    }
}
