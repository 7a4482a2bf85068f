// Stand-in for the dedicated server's main (net.minecraft.server.Main with Forge): loads the mods, runs the server on its
// own thread and feeds it the console's lines.
package host;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import net.minecraft.core.Registry;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.server.loading.ServerModLoader;

public final class StandInServer {
    private static DedicatedServer server;
    private static Thread thread;

    private StandInServer() {
    }

    /** Loads the mods and starts the dedicated server on "Server thread"; returns once it has started. Once per JVM. */
    public static synchronized DedicatedServer start() throws InterruptedException {
        if (server == null) {
            CountDownLatch started = new CountDownLatch(1);
            MinecraftForge.EVENT_BUS.addListener((ServerStartedEvent event) -> started.countDown());
            Registry.bootStrap();
            ServerModLoader.load();
            DedicatedServer created = new DedicatedServer(Host.gameDir);
            thread = new Thread(created::runServer, "Server thread");
            // The launcher's main joins it; a test JVM may end without stopping it.
            thread.setDaemon(true);
            thread.start();
            started.await();
            server = created;
        }
        return server;
    }

    static void run(BufferedReader console) throws IOException, InterruptedException {
        DedicatedServer running = start();
        for (String line; (line = console.readLine()) != null; ) {
            line = line.trim();
            if (line.equals("stop")) {
                break;
            }
            if (!line.isEmpty()) {
                running.handleConsoleInput(line, running.createCommandSourceStack());
            }
        }
        // Queued behind the commands typed before it, so they still run.
        running.execute(() -> running.halt(false));
        thread.join();
    }
}
