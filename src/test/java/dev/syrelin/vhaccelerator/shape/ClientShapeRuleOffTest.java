/*
 * Launches a client whose config turns client optimizations off and checks that VoxelShape was not
 * given LeafContentSource, which shows that the shape mixins were skipped.
 */
package dev.syrelin.vhaccelerator.shape;

import static org.junit.jupiter.api.Assertions.assertFalse;

import dev.syrelin.vhaccelerator.TestLaunch;

import org.junit.jupiter.api.Test;

class ClientShapeRuleOffTest {
    @Test
    void theClientMasterSwitchOffSkipsTheShapeMixins() throws Exception {
        TestLaunch.client("", "[optimizations]\nenableClientOptimizations = false\n");
        assertFalse(LeafContentSource.class.isAssignableFrom(net.minecraft.world.phys.shapes.VoxelShape.class));
    }
}
