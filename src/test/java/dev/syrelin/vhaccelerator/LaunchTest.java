package dev.syrelin.vhaccelerator;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.entity.Mob;
import org.junit.jupiter.api.Test;

class LaunchTest {
    @Test
    void theLauncherAppliesTheModsMixinsToTheStandIns() throws Exception {
        TestLaunch.server("");
        // A mixin merges its interfaces into the target class when that class is defined.
        assertTrue(java.util.Arrays.stream(net.minecraft.world.entity.Entity.class.getInterfaces())
                .anyMatch(type -> type.getName().endsWith("QuarantinedTickable")));
    }
}
