/*
 * Launches a client with default settings and checks that VoxelShape implements LeafContentSource,
 * which shows that the shape mixins were applied.
 */
package dev.syrelin.vhaccelerator.shape;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.syrelin.vhaccelerator.TestLaunch;

import org.junit.jupiter.api.Test;

class ClientShapeRuleTest {
    @Test
    void aClientWithDefaultSettingsAppliesTheShapeMixins() throws Exception {
        TestLaunch.client("", "");
        assertTrue(LeafContentSource.class.isAssignableFrom(net.minecraft.world.phys.shapes.VoxelShape.class));
    }
}
