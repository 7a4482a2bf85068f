/*
 * Checks the startup flight recording and how older recordings are pruned. The setup run passed to
 * TestLaunch.server writes three old .jfr files under logs/vhaccelerator, aged one, two and three
 * minutes, and the server then starts with startupJfr enabled. The recording's name comes from the
 * runId in the startup report, so StartupReportFile.await must return before the file is looked
 * for. The test then polls until the recording has content. It expects the folder's .jfr files to
 * be exactly the two newest old ones plus the new recording.
 */
package dev.syrelin.vhaccelerator.startup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.syrelin.vhaccelerator.TestLaunch;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class StartupJfrTest {
    @Test
    void theStartupRecordingIsWrittenAndOlderOnesArePrunedToTwo() throws Exception {
        TestLaunch.server("[diagnostics]\nstartupJfr = true\n", () -> {
            // Seeded before the mod's plugin loads (at the first class Mixin transforms), which starts the recording.
            try {
                Path logs = Files.createDirectories(TestLaunch.gameDir().resolve("logs/vhaccelerator"));
                // age 1 gives a time 60 000 ms before now and age 3 gives 180 000 ms before, so
                // startup-old3 is the oldest and is the one the test expects to be removed.
                for (int age = 1; age <= 3; age++) {
                    Files.setLastModifiedTime(Files.writeString(logs.resolve("startup-old" + age + ".jfr"), "old"),
                            FileTime.fromMillis(System.currentTimeMillis() - age * 60_000L));
                }
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        });
        String recording = "startup-" + StartupReportFile.await().get("runId").getAsString() + ".jfr";
        Path logs = TestLaunch.gameDir().resolve("logs/vhaccelerator");
        // The recording's file is empty until it is stopped and written, 30 s after server start.
        for (int wait = 0; wait < 600 && !(Files.exists(logs.resolve(recording)) && Files.size(logs.resolve(recording)) > 0); wait++) {
            Thread.sleep(100);
        }
        assertTrue(Files.size(logs.resolve(recording)) > 0);
        try (Stream<Path> files = Files.list(logs)) {
            // Only names ending in .jfr are compared, so the JSON report in the same folder is
            // ignored. Set equality also fails if old3 survives or if any other recording appears.
            assertEquals(Set.of("startup-old1.jfr", "startup-old2.jfr", recording), files.map(file -> file.getFileName().toString())
                    .filter(name -> name.endsWith(".jfr")).collect(Collectors.toSet()));
        }
    }
}
