/*
 * Boots the server with fixVanillaGameplayBugs off and expects the game's unchanged behaviour from
 * the shared vanilla checks.
 */
package dev.syrelin.vhaccelerator.bugfix;

import dev.syrelin.vhaccelerator.TestLaunch;
import org.junit.jupiter.api.Test;

class VanillaGameplayFixesOffTest {
    @Test
    void switchedOffTheGameKeepsItsOwnBehaviour() throws Exception {
        TestLaunch.server("[optimizations]\nfixVanillaGameplayBugs = false\n");
        VanillaGameplayFixesTest.Game.vanilla();
    }
}
