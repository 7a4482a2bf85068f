/*
 * Starts a server with an empty config and the map of hash-pinned mods, then expects a report with
 * detailed diagnostics off, no missing checkpoints and the completion state complete.
 */
package dev.syrelin.vhaccelerator.startup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.gson.JsonObject;

import dev.syrelin.vhaccelerator.TestLaunch;

import org.junit.jupiter.api.Test;

class StartupReportTest {
    @Test
    void theServerStartWritesACompleteReport() throws Exception {
        TestLaunch.server("", StartupReportFile.WITHOUT_HASH_PINNED_MODS);
        JsonObject report = StartupReportFile.await();
        assertFalse(report.get("detailedDiagnostics").getAsBoolean());
        // attachment, done and server_started are the checkpoints required without timers.
        assertEquals(0, report.getAsJsonArray("missingCheckpoints").size());
        assertEquals("complete", report.get("completionState").getAsString());
    }
}
