/*
 * Finds and parses the startup report JSON that a server start leaves in logs/vhaccelerator. It
 * also holds the mod map that StartupReportTest passes to TestLaunch.server. await polls for the
 * file instead of reading it once, and fails the test if the file never appears.
 */
package dev.syrelin.vhaccelerator.startup;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.syrelin.vhaccelerator.TestLaunch;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

/** The startup report the server start writes under the game directory's logs/vhaccelerator. */
final class StartupReportFile {
    /**
     * The installed mods less those whose groups pin a real jar's hashes: no stand-in passes them, and a rejected group
     * leaves the report incomplete by the report's own rule.
     */
    static final Map<String, String> WITHOUT_HASH_PINNED_MODS = new HashMap<>();

    static {
        WITHOUT_HASH_PINNED_MODS.put("the_vault", null);
        WITHOUT_HASH_PINNED_MODS.put("buildinggadgets", null);
    }

    private StartupReportFile() {
    }

    /** Waits for the report (it is written once the server-started event has returned) and parses it. */
    static JsonObject await() throws Exception {
        Path logs = TestLaunch.gameDir().resolve("logs/vhaccelerator");
        // Up to 100 tries. The sleep sits in the update clause, so it follows every failed try,
        // the last one included, which gives about 10 s before the error.
        for (int wait = 0; wait < 100; wait++, Thread.sleep(100)) {
            // The folder may not exist yet, and checking first keeps Files.list from throwing for
            // a missing directory.
            if (Files.isDirectory(logs)) {
                try (Stream<Path> files = Files.list(logs)) {
                    // matches needs the whole name to fit, so the startup-<id>.jfr recordings are
                    // skipped. If several reports exist, the one taken depends on the order of
                    // Files.list, which is not defined.
                    Optional<Path> report = files.filter(file -> file.getFileName().toString().matches("startup-.*\\.json")).findFirst();
                    if (report.isPresent()) {
                        return JsonParser.parseString(Files.readString(report.get())).getAsJsonObject();
                    }
                }
            }
        }
        throw new AssertionError("No startup report in " + logs);
    }
}
