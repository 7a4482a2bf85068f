/*
 * Launches a server with diagnostic timers on, then inspects the startup report file and the
 * captured log. The report must be detailed and complete, with no missing checkpoint, a record for
 * the RecipeManager reload listener and the lifecycle listener ledger. The ledger must also appear
 * in the log and name the server-started event.
 */
package dev.syrelin.vhaccelerator.startup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import dev.syrelin.vhaccelerator.TestLaunch;

import java.util.List;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;

class DetailedStartupReportTest {
    @Test
    void withTimersTheReportHasEveryCheckpointAndTheLedgerIsLoggedAfterServerStart() throws Exception {
        // Capture must begin before the launch so the ledger line logged after start is kept.
        List<String> log = TestLaunch.captureLog();
        // The second argument is passed through to the launch together with the timers setting.
        TestLaunch.server("[diagnostics]\ntimers = true\n", StartupReportFile.WITHOUT_HASH_PINNED_MODS);
        JsonObject report = StartupReportFile.await();
        assertTrue(report.get("detailedDiagnostics").getAsBoolean());
        // All fifteen, reload_start and reload_complete among them (from the data reload at start).
        assertEquals(0, report.getAsJsonArray("missingCheckpoints").size());
        assertEquals("complete", report.get("completionState").getAsString());
        // Scans each record's event name for the RecipeManager reload listener.
        assertTrue(StreamSupport.stream(report.getAsJsonArray("records").spliterator(), false)
                .map(record -> record.getAsJsonObject().getAsJsonObject("event").get("name").getAsString())
                .anyMatch("reload.listener:RecipeManager"::equals));
        // The block is logged once the server-started event has returned, so it lists that event's listeners.
        String block = log.stream().filter(line -> line.startsWith("Lifecycle listener ledger:")).findFirst().orElseThrow();
        assertTrue(block.contains("ServerStartedEvent"), block);
        assertTrue(report.has("lifecycleListenerLedger"));
    }
}
