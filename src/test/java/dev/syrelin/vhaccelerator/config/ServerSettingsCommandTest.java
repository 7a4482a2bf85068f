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
    private static MinecraftServer server;
    private final List<String> replies = new ArrayList<>();

    @BeforeAll
    static void boot() throws Exception {
        TestLaunch.server("");
        // Typed as MinecraftServer: a DedicatedServer passed where one is expected would make the verifier load both
        // before the launcher can transform them.
        server = ServerLifecycleHooks.getCurrentServer();
    }

    private CommandSourceStack source(int level) {
        return new CommandSourceStack((message, sender) -> replies.add(message.getString()), level, "Tester", server);
    }

    private int run(int level, String command) {
        return CompletableFuture.supplyAsync(() -> server.getCommands().performCommand(source(level), command), server).join();
    }

    private boolean saved(String path) throws Exception {
        try (FileReader reader = new FileReader(TestLaunch.gameDir().resolve("config/vhaccelerator-common.toml").toFile())) {
            return new TomlParser().parse(reader).get(path);
        }
    }

    @Test
    void listSummarizesAllHundredSettings() {
        assertEquals(1, run(4, "vha server list"));
        assertTrue(replies.get(0).startsWith("[VH Accelerator] Server settings (100 total, "), replies.toString());
    }

    @Test
    void offSavesFalseToTheCommonTomlAndStatusReportsOff() throws Exception {
        assertEquals(1, run(4, "vha server optimizeWorldgen off"));
        assertEquals("[VH Accelerator] Server setting optimizeWorldgen is OFF. Saved. Restart the server to apply.", replies.get(0));
        assertFalse(saved("optimizations.optimizeWorldgen"));
        assertEquals(0, run(4, "vha server optimizeWorldgen status"));
        assertTrue(replies.get(1).startsWith("[VH Accelerator] Server setting optimizeWorldgen is OFF (default=ON)"), replies.get(1));
    }

    @Test
    void aSourceBelowLevelFourIsRefused() throws Exception {
        // The nodes are hidden from it; the handlers refuse it with their own message when called directly.
        assertEquals(0, run(2, "vha server asyncChunkDiskReads off"));
        assertTrue(saved("optimizations.asyncChunkDiskReads"));
        replies.clear();
        assertEquals(0, ServerSettingsCommand.listSummary(source(2)));
        assertEquals(List.of("[VH Accelerator] Operator level 4 is required to inspect server settings."), replies);
    }
}
