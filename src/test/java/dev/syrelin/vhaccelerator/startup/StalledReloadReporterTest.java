/*
 * Drives StalledReloadReporter with a 100 ms period, a limit of two checks and a stepping clock,
 * and checks what each warning lists. A listener still in prepare must appear, as must one that
 * finished prepare but not apply. One that finished fully must not. The reporter checks on its own
 * schedule, so the test sleeps past several periods and then expects exactly two warnings and no
 * further schedule.
 */
package dev.syrelin.vhaccelerator.startup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class StalledReloadReporterTest {
    @Test
    void listenersStillOpenAreReportedAtEachCheckUpToTheLimit() throws Exception {
        // Warnings arrive from the reporter's checks while the test thread sleeps, so a
        // thread-safe list collects them.
        List<String> warnings = new CopyOnWriteArrayList<>();
        // The shared reporter checks every 60 s; this one every 100 ms, on a clock of 5 ms steps.
        long[] clock = {0};
        // The clock is read in nanoseconds: each read adds 5,000,000, so open durations grow with
        // reads rather than with wall time.
        StalledReloadReporter reporter = new StalledReloadReporter(100, TimeUnit.MILLISECONDS, 2,
                () -> clock[0] += 5_000_000L, warnings::add);
        reporter.reloadStarted(3);
        // All three listeners belong to generation 3. Stalled never finishes and Applying finishes
        // prepare only. Done's token goes straight to listenerFinished.
        String stalled = reporter.prepareStarted("minecraft:recipes", "a.Stalled", 3);
        String applying = reporter.prepareStarted("mod:loot", "b.Applying", 3);
        reporter.listenerFinished(reporter.prepareStarted("mod:done", "c.Done", 3));
        reporter.prepareFinished(applying);
        // 600 ms spans six 100 ms periods, well past the two checks the limit allows.
        Thread.sleep(600);
        assertEquals(2, warnings.size(), warnings.toString());
        // After its second check the reporter no longer schedules itself.
        assertFalse(reporter.scheduled());
        String first = warnings.get(0);
        assertTrue(first.startsWith("Server data reload still unfinished (check 1/2, generation 3). "
                + "Listeners whose reload.prepare is still open: 1\n  - listener a.Stalled (owner minecraft:recipes, generation 3), prepare open "), first);
        assertTrue(first.contains("\nListeners finished prepare but not apply: 1\n  - listener b.Applying (owner mod:loot, generation 3), apply open "), first);
        assertFalse(first.contains("c.Done"));
        // The reload is closed only at the end, so both checks see it still running.
        reporter.reloadFinished();
    }
}
