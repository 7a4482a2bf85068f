/*
 * Verifies that the suppressXaeroUpdateScreen client setting keeps the version and Patreon checks
 * of both xaero.common and xaero.map from running, and that switching it takes effect without a
 * restart. checkBothMaps calls each package's checkModVersion and checkPatreon once. The test
 * reads their versionChecks counters and loaded flags with the setting at its launch value, then
 * again after turning it off and back on through the client command.
 */
package dev.syrelin.vhaccelerator.client.compat.xaero;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.syrelin.vhaccelerator.TestLaunch;

import net.minecraftforge.client.ClientCommandHandler;
import org.junit.jupiter.api.Test;

class XaeroUpdateScreenTest {
    private static void checkBothMaps() {
        xaero.common.misc.Internet.checkModVersion(xaero.common.patreon.Patreon.settings);
        xaero.common.patreon.Patreon.checkPatreon();
        xaero.map.misc.Internet.checkModVersion(xaero.map.patreon.Patreon.settings);
        xaero.map.patreon.Patreon.checkPatreon();
    }

    @Test
    void updateAndPatreonChecksStayOfflineUntilTheSettingIsTurnedOff() throws Exception {
        TestLaunch.client("", "");
        checkBothMaps();
        // Both counters summed are 0 at launch with an empty config, so the setting starts on and
        // neither version check counted.
        assertEquals(0, xaero.common.misc.Internet.versionChecks + xaero.map.misc.Internet.versionChecks);
        assertFalse(xaero.common.patreon.Patreon.loaded || xaero.map.patreon.Patreon.loaded);

        // Read on every check: the client command applies it at once.
        assertTrue(ClientCommandHandler.runCommand("vha client suppressXaeroUpdateScreen off"));
        checkBothMaps();
        // Each counter is exactly 1 after the single run with the setting off, so the earlier
        // suppressed calls left no count behind.
        assertEquals(1, xaero.common.misc.Internet.versionChecks);
        assertEquals(1, xaero.map.misc.Internet.versionChecks);
        // Both Patreon checks ran with the setting off, so each now wants its notification screen.
        assertTrue(xaero.common.patreon.Patreon.needsNotification() && xaero.map.patreon.Patreon.needsNotification());

        // Back on, a list fetched earlier no longer asks for the notification screen.
        ClientCommandHandler.runCommand("vha client suppressXaeroUpdateScreen on");
        assertFalse(xaero.common.patreon.Patreon.needsNotification() || xaero.map.patreon.Patreon.needsNotification());
    }
}
