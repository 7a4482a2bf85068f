/*
 * Runs the "vha dump" commands on a launched test server and reads back the JSON files they write
 * under logs/vhaccelerator. The block shape dump is gzip-compressed and the recipe dump is plain
 * text, so the written helper takes a flag that picks the decompression. The tests check the
 * listed ids, the totals, a recipe's serializer and the errors that are reported.
 */
package dev.syrelin.vhaccelerator.diagnostics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import dev.syrelin.vhaccelerator.TestLaunch;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;
import java.util.zip.GZIPInputStream;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.server.ServerLifecycleHooks;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DumpCommandsTest {
    @BeforeAll
    static void boot() throws Exception {
        TestLaunch.server("");
    }

    // Game types stay out of the test class's own methods, which JUnit resolves before the launch.
    private static final class Game {
        /**
         * Runs the command as the server's own command source on the server thread and returns its
         * result once it finishes.
         */
        static int run(String command) {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            return CompletableFuture.supplyAsync(() -> server.getCommands().performCommand(server.createCommandSourceStack(), command),
                    server).join();
        }
    }

    /**
     * Takes the first file in the directory whose name starts with prefix, throws if there is
     * none, and parses the whole file as one JSON object.
     */
    private static JsonObject written(String prefix, boolean gzip) throws Exception {
        try (Stream<Path> files = Files.list(TestLaunch.gameDir().resolve("logs/vhaccelerator"))) {
            Path file = files.filter(path -> path.getFileName().toString().startsWith(prefix)).findFirst().orElseThrow();
            try (InputStream input = gzip ? new GZIPInputStream(Files.newInputStream(file)) : Files.newInputStream(file)) {
                return JsonParser.parseReader(new InputStreamReader(input)).getAsJsonObject();
            }
        }
    }

    /**
     * Collects each element's "id" string from the named array, keeping the array's order.
     */
    private static List<String> ids(JsonObject dump, String array) {
        return StreamSupport.stream(dump.getAsJsonArray(array).spliterator(), false)
                .map(entry -> entry.getAsJsonObject().get("id").getAsString()).toList();
    }

    @Test
    void blockShapeDumpListsTheRegistrysBlocksAndStates() throws Exception {
        // A result of 1 means the command succeeded; the three blocks must appear in exactly this
        // order, with 4 states in total across them.
        assertEquals(1, Game.run("vha dump blockshape"));
        JsonObject dump = written("blockshape-", true);
        assertEquals(List.of("minecraft:air", "minecraft:stone", "minecraft:lever"), ids(dump, "blocks"));
        assertEquals(4, dump.getAsJsonObject("totals").get("states").getAsInt());
    }

    @Test
    void recipeDumpListsTheRecipesOfTheDataPack() throws Exception {
        // Without a scripts directory the capture is marked incomplete, and the command says so.
        assertEquals(0, Game.run("vha dump recipes"));
        JsonObject dump = written("recipe-dump-", false);
        // The recipe ids are compared as a set because their order is not fixed, yet whichever
        // recipe comes first must use the shapeless crafting serializer.
        assertEquals(Set.of("minecraft:stone", "minecraft:cobblestone"), Set.copyOf(ids(dump, "recipes")));
        assertEquals("minecraft:crafting_shapeless", dump.getAsJsonArray("recipes").get(0).getAsJsonObject().get("serializer").getAsString());
        // The errors array must contain exactly this one message and nothing else.
        assertEquals(List.of("scripts directory is missing"), StreamSupport.stream(dump.getAsJsonArray("errors").spliterator(), false)
                .map(JsonElement::getAsString).collect(Collectors.toList()));
    }
}
