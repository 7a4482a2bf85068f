/*
 * Checks that booting the test server applies the mod's mixins, by looking for an interface on
 * Entity whose name ends with QuarantinedTickable.
 */
package dev.syrelin.vhaccelerator;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class LaunchTest {
    @Test
    void theLauncherAppliesTheModsMixinsToTheStandIns() throws Exception {
        // Booting with empty TOML leaves every setting at its default.
        TestLaunch.server("");
        // A mixin merges its interfaces into the target class when that class is defined.
        assertTrue(Arrays.stream(net.minecraft.world.entity.Entity.class.getInterfaces())
                .anyMatch(type -> type.getName().endsWith("QuarantinedTickable")));
    }
}
