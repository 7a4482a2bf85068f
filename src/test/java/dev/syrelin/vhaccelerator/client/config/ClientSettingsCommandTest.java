/*
 * Runs the vha client command through the client command dispatcher and checks both the chat
 * replies and the saved TOML file. run goes through the nested Game class with a command source
 * whose output lambda appends each message's text to chat, so replies can be read in order. The
 * dispatcher returns the command's result, 1 on success in these tests. The client launch happens
 * once in @BeforeAll, before any test touches a game type.
 */
package dev.syrelin.vhaccelerator.client.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.electronwill.nightconfig.toml.TomlParser;
import dev.syrelin.vhaccelerator.TestLaunch;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraftforge.client.ClientCommandHandler;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ClientSettingsCommandTest {
    /**
     * JUnit creates a new instance for each test method by default, so chat starts empty and
     * chat.get(0) is always this test's first reply.
     */
    private final List<String> chat = new ArrayList<>();

    @BeforeAll
    static void boot() throws Exception {
        TestLaunch.client("", "");
    }

    private int run(String command) throws Exception {
        return Game.run(chat, command);
    }

    // Game types stay out of the test class's own methods, which JUnit resolves before the launch.
    private static final class Game {
        static int run(List<String> chat, String command) throws Exception {
            // The source has permission level 0 and name Player; its output lambda ignores the
            // sender and keeps only the message text.
            return ClientCommandHandler.getDispatcher().execute(command,
                    new CommandSourceStack((message, sender) -> chat.add(message.getString()), 0, "Player", null));
        }
    }

    @Test
    void listSummarizesTheClientToggles() throws Exception {
        assertEquals(1, run("vha client list"));
        // The whole chat list is the failure message, so a wrong first reply shows every reply in
        // the report.
        assertTrue(chat.get(0).startsWith("[VH Accelerator] Client settings (5 toggles, "), chat.toString());
    }

    @Test
    void offSavesFalseToTheClientToml() throws Exception {
        assertEquals(1, run("vha client fastIpPing off"));
        assertEquals("[VH Accelerator] Client setting fastIpPing is OFF. Saved. Restart the client to apply.", chat.get(0));
        // The file is read back from the launch's game directory to prove that off was written to
        // disk, not only reported.
        try (FileReader reader = new FileReader(TestLaunch.gameDir().resolve("config/vhaccelerator-client.toml").toFile())) {
            // The toggle sits under the optimizations table, so the dotted key
            // optimizations.fastIpPing must read false.
            assertFalse(new TomlParser().parse(reader).<Boolean>get("optimizations.fastIpPing"));
        }
    }
}
