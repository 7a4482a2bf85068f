/*
 * Tests the "vha server" commands against a launched test server. Commands run on the server
 * thread through a command source with a chosen permission level that collects each reply's text.
 * Saved values are read back from vhaccelerator-common.toml on disk, so the checks cover both the
 * reply and the file that was written.
 */
package dev.syrelin.vhaccelerator.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.electronwill.nightconfig.toml.TomlParser;
import dev.syrelin.vhaccelerator.TestLaunch;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.server.ServerLifecycleHooks;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ServerSettingsCommandTest {
    /**
     * JUnit's default lifecycle creates a new instance for each test method, so every test starts
     * with an empty reply list.
     */
    private final List<String> replies = new ArrayList<>();

    @BeforeAll
    static void boot() throws Exception {
        // The launch happens once for the class, before any Game method loads game types.
        TestLaunch.server("");
    }

    // Game types stay out of the test class's fields and signatures, which JUnit resolves before the launch.
    private static final class Game {
        /**
         * The lambda output sink only records each message's string form, and level sets the
         * source's permission level.
         */
        static CommandSourceStack source(List<String> replies, int level) {
            return new CommandSourceStack((message, sender) -> replies.add(message.getString()), level, "Tester",
                    ServerLifecycleHooks.getCurrentServer());
        }

        static int run(List<String> replies, int level, String command) {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            // Using the server as the executor runs the command on the server thread; join waits
            // for it and returns the command's result.
            return CompletableFuture.supplyAsync(() -> server.getCommands().performCommand(source(replies, level), command), server).join();
        }
    }

    /**
     * The file is parsed again on each call, so the result reflects what is on disk; a missing key
     * fails when the result is unboxed to boolean.
     */
    private boolean saved(String path) throws Exception {
        try (FileReader reader = new FileReader(TestLaunch.gameDir().resolve("config/vhaccelerator-common.toml").toFile())) {
            return new TomlParser().parse(reader).get(path);
        }
    }

    @Test
    void listSummarizesAllHundredSettings() {
        // A result of 1 marks success; the summary line is the first reply and must report 100
        // settings.
        assertEquals(1, Game.run(replies, 4, "vha server list"));
        assertTrue(replies.get(0).startsWith("[VH Accelerator] Server settings (100 total, "), replies.toString());
    }

    @Test
    void offSavesFalseToTheCommonTomlAndStatusReportsOff() throws Exception {
        assertEquals(1, Game.run(replies, 4, "vha server optimizeWorldgen off"));
        assertEquals("[VH Accelerator] Server setting optimizeWorldgen is OFF. Saved. Restart the server to apply.", replies.get(0));
        assertFalse(saved("optimizations.optimizeWorldgen"));
        // When the setting is off, status returns 0, and its reply is at index 1 because the reply
        // list keeps growing during the test.
        assertEquals(0, Game.run(replies, 4, "vha server optimizeWorldgen status"));
        assertTrue(replies.get(1).startsWith("[VH Accelerator] Server setting optimizeWorldgen is OFF (default=ON)"), replies.get(1));
    }

    @Test
    void aSourceBelowLevelFourIsRefused() throws Exception {
        // The nodes are hidden from it; the handlers refuse it with their own message when called directly.
        assertEquals(0, Game.run(replies, 2, "vha server asyncChunkDiskReads off"));
        // The file still holds true, which proves the refused command saved nothing.
        assertTrue(saved("optimizations.asyncChunkDiskReads"));
        // Clearing the list first leaves the refusal message as the only reply from the direct
        // handler call.
        replies.clear();
        assertEquals(0, ServerSettingsCommand.listSummary(Game.source(replies, 2)));
        assertEquals(List.of("[VH Accelerator] Operator level 4 is required to inspect server settings."), replies);
    }
}
