// Stand-in for the physical client's main loop (Minecraft's Main with Forge's client mod loader): loads the mods, joins a
// world, ticks on "Render thread" and runs typed lines as the player's client commands.
package host;

import java.io.BufferedReader;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import net.minecraft.client.Minecraft;
import net.minecraft.core.Registry;
import net.minecraftforge.client.ClientCommandHandler;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.ModWorkManager;

public final class StandInClient {
    private static Minecraft minecraft;

    private StandInClient() {
    }

    /** Loads the mods for the client and joins a world. Once per JVM. */
    public static synchronized Minecraft start() {
        if (minecraft == null) {
            Registry.bootStrap();
            ModLoader loader = ModLoader.get();
            // The three loading stages run back to back with no-op callbacks and no loading
            // screen, unlike the game client's mod loading.
            loader.gatherAndInitializeMods(ModWorkManager.syncExecutor(), ModWorkManager.parallelExecutor(), () -> {
            });
            loader.loadMods(ModWorkManager.syncExecutor(), ModWorkManager.parallelExecutor(), () -> {
            });
            loader.finishMods(ModWorkManager.syncExecutor(), ModWorkManager.parallelExecutor(), () -> {
            });
            minecraft = new Minecraft();
            minecraft.joinWorld();
        }
        return minecraft;
    }

    static void run(BufferedReader console) throws Exception {
        ScheduledExecutorService renderThread = Executors.newSingleThreadScheduledExecutor(
                task -> new Thread(task, "Render thread"));
        Minecraft mc = renderThread.submit(StandInClient::start).get(1, TimeUnit.MINUTES);
        renderThread.scheduleAtFixedRate(mc::tick, 50, 50, TimeUnit.MILLISECONDS);
        for (String line; (line = console.readLine()) != null && !line.trim().equals("stop"); ) {
            String command = line.trim();
            if (!command.isEmpty()) {
                renderThread.execute(() -> {
                    if (!ClientCommandHandler.runCommand(command)) {
                        System.out.println("Unknown command: " + command);
                    }
                });
            }
        }
        renderThread.submit(() -> mc.clearLevel(null)).get(1, TimeUnit.MINUTES);
        renderThread.shutdown();
    }
}
