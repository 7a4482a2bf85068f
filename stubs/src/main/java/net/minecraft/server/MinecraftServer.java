// Stand-in for Minecraft 1.18.2 (net.minecraft.server.MinecraftServer): only the members the mod uses.
package net.minecraft.server;

import com.mojang.datafixers.DataFixer;
import com.mojang.logging.LogUtils;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.server.ServerLifecycleHooks;
import org.slf4j.Logger;

public abstract class MinecraftServer implements CommandSource, Executor {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final ResourceKey<Registry<Level>> DIMENSION = ResourceKey.m_135788_(new ResourceLocation("dimension"));
    private static final ResourceKey<Level> OVERWORLD = ResourceKey.m_135785_(DIMENSION, new ResourceLocation("overworld"));
    private final Path worldDir;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final RegistryAccess registryAccess = RegistryAccess.builtin();
    private final Queue<Runnable> pendingTasks = new ConcurrentLinkedQueue<>();
    private final DataFixer fixerUpper = new DataFixer() {
    };
    protected ReloadableServerResources resources;
    private volatile boolean running = true;
    private volatile boolean stopped;
    private Thread serverThread;

    protected MinecraftServer(Path gameDir) {
        this.worldDir = gameDir.resolve("world");
        this.playerList = new PlayerList(this);
    }

    protected abstract boolean initServer() throws Exception;

    public void runServer() {
        this.serverThread = Thread.currentThread();
        try {
            if (this.initServer()) {
                ServerLifecycleHooks.handleServerStarted(this);
                long nextTick = System.nanoTime();
                while (this.running) {
                    // Each deadline is 50 ms after the previous one, so after a slow tick the
                    // following ticks run back to back to catch up; Minecraft instead skips ahead
                    // once it is over two seconds behind.
                    long deadline = nextTick += 50_000_000L;
                    this.tickServer(() -> System.nanoTime() < deadline);
                    LockSupport.parkNanos(deadline - System.nanoTime());
                }
            }
        } catch (Throwable failure) {
            LOGGER.error("Encountered an unexpected exception", failure);
        } finally {
            try {
                this.stopServer();
            } finally {
                this.stopped = true;
            }
        }
    }

    protected void loadLevel() {
        this.createLevels();
        this.prepareLevels();
    }

    protected void createLevels() {
        Holder<Biome> plains = Holder.direct(new Biome(0.8F));
        // Only the overworld is created, with one fixed biome, whereas Minecraft creates every
        // configured dimension.
        this.levels.put(OVERWORLD, new ServerLevel(this, OVERWORLD, plains));
    }

    protected void prepareLevels() {
        LOGGER.info("Preparing start region for dimension {}", OVERWORLD.m_135782_());
        // Only nine chunks around the origin are loaded; Minecraft waits until 441 chunks around
        // spawn are ready.
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) this.m_129783_().m_7726_().m_7587_(x, z, ChunkStatus.f_62317_, true);
        }
    }

    public void tickServer(BooleanSupplier hasTimeLeft) {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
        // All queued tasks run at the start of a tick; Minecraft runs them while waiting between
        // ticks.
        for (Runnable task; (task = this.pendingTasks.poll()) != null; ) task.run();
        for (ServerLevel level : this.levels.values()) level.tick(hasTimeLeft);
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
    }

    public void stopServer() {
        ServerLifecycleHooks.handleServerStopping(this);
        LOGGER.info("Stopping server");
        // Nothing is saved here, unlike Minecraft, which saves players and chunks first.
        this.playerList.removeAll();
        for (ServerLevel level : this.levels.values()) MinecraftForge.EVENT_BUS.post(new WorldEvent.Unload(level));
        ServerLifecycleHooks.handleServerStopped(this);
    }

    public void halt(boolean waitForShutdown) {
        this.running = false;
        if (waitForShutdown && this.serverThread != null && this.serverThread != Thread.currentThread()) {
            try {
                this.serverThread.join();
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public void execute(Runnable task) {
        if (this.m_18695_()) {
            task.run();
        } else {
            this.pendingTasks.add(task);
        }
    }

    public Commands getCommands() {
        return this.resources.commands();
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, 4, "Server", this);
    }

    @Override
    public void sendMessage(Component message, UUID sender) {
        // The message is printed to standard output, whereas Minecraft logs it instead.
        System.out.println(message.getString());
    }

    public boolean m_18695_() {
        return Thread.currentThread() == this.serverThread;
    }

    public boolean m_130010_() {
        return this.running;
    }

    public boolean m_129918_() {
        return this.stopped;
    }

    public ServerLevel m_129783_() {
        return this.levels.get(OVERWORLD);
    }

    public ServerLevel m_129880_(ResourceKey<Level> dimension) {
        return this.levels.get(dimension);
    }

    public Map<ResourceKey<Level>, ServerLevel> forgeGetWorldMap() {
        return this.levels;
    }

    public PlayerList m_6846_() {
        return this.playerList;
    }

    public RecipeManager m_129894_() {
        return this.resources.recipeManager();
    }

    public RegistryAccess m_206579_() {
        return this.registryAccess;
    }

    public Path m_129843_(LevelResource resource) {
        return this.worldDir.resolve(resource.m_78187_());
    }

    public DataFixer m_129933_() {
        return this.fixerUpper;
    }

    public ServerAdvancementManager m_129889_() {
        return this.advancements;
    }
}
