// Stand-in for Minecraft 1.18.2 (net.minecraft.server.dedicated.DedicatedServer): only the members the mod uses.
package net.minecraft.server.dedicated;

import com.mojang.logging.LogUtils;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ForkJoinPool;
import java.util.function.BooleanSupplier;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ReloadableServerResources;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraftforge.server.ServerLifecycleHooks;
import org.slf4j.Logger;

public class DedicatedServer extends MinecraftServer {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final Queue<ConsoleInput> consoleInput = new ConcurrentLinkedQueue<>();

    public DedicatedServer(Path gameDir) {
        super(gameDir);
        this.resources = ReloadableServerResources.loadResources(new MultiPackResourceManager(), Commands.CommandSelection.DEDICATED,
                ForkJoinPool.commonPool(), Runnable::run).join();
    }

    /**
     * Reads no properties file and opens no network listener, unlike Minecraft's dedicated server.
     */
    @Override
    public boolean initServer() {
        long start = System.nanoTime();
        LOGGER.info("Starting minecraft server version 1.18.2");
        ServerLifecycleHooks.handleServerAboutToStart(this);
        this.loadLevel();
        LOGGER.info("Done ({})! For help, type \"help\"", String.format(Locale.ROOT, "%.3fs", (System.nanoTime() - start) / 1.0E9D));
        return ServerLifecycleHooks.handleServerStarting(this);
    }

    public void handleConsoleInput(String line, CommandSourceStack source) {
        this.consoleInput.add(new ConsoleInput(line, source));
    }

    @Override
    public void tickServer(BooleanSupplier hasTimeLeft) {
        super.tickServer(hasTimeLeft);
        this.handleConsoleInputs();
    }

    private void handleConsoleInputs() {
        ConsoleInput input;
        while ((input = this.consoleInput.poll()) != null) {
            this.getCommands().performCommand(input.source(), input.line());
        }
    }

    private record ConsoleInput(String line, CommandSourceStack source) {
    }
}
