/*
 * Boots the test game once per JVM and lets tests wait on it. server and client write the TOML
 * into a temporary game directory and boot; onServer runs work on the server thread; ticks counts
 * finished server ticks through a Forge listener; captureLog and logged read messages from a
 * root-logger appender. Boot happens only once, so the TOML of the first call in a JVM holds for
 * every later call.
 */
package dev.syrelin.vhaccelerator;

import host.Host;
import host.Launcher;
import host.StandInClient;
import host.StandInServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;

/**
 * Starts the stand-in launcher the way its main does, once per test JVM (each test class runs in a JVM of its own), in a
 * fresh game directory whose config files hold the given TOML text.
 */
public final class TestLaunch {
    /**
     * Counts server ticks at their END phase; also used as the lock that keeps the listener from
     * being registered twice.
     */
    private static final AtomicInteger TICKS = new AtomicInteger();
    /**
     * Started when TestLaunch is first initialized, so logged covers everything from then on, the
     * launch included.
     */
    private static final List<String> LOG = captureLog();
    private static Path gameDir;
    private static boolean counting;

    private TestLaunch() {
    }

    /** The dedicated server, booted with this common TOML text (empty: all defaults). */
    public static DedicatedServer server(String commonToml) throws Exception {
        return server(commonToml, Map.of());
    }

    /** As {@link #server(String)}, with installed mods changed first (a null version removes the mod). */
    public static DedicatedServer server(String commonToml, Map<String, String> modChanges) throws Exception {
        boot(false, commonToml, "");
        // Mod changes apply on every call after boot, even when boot returned at once because the
        // game was already up.
        modChanges.forEach((id, version) -> {
            if (version == null) {
                Host.installedMods.remove(id);
            } else {
                Host.installedMods.put(id, version);
            }
        });
        return StandInServer.start();
    }

    /** As {@link #server(String)}, running {@code beforeLoad} once the launcher is booted and before the mods load. */
    public static DedicatedServer server(String commonToml, Runnable beforeLoad) throws Exception {
        boot(false, commonToml, "");
        beforeLoad.run();
        return StandInServer.start();
    }

    /** The physical client, booted with these common and client TOML texts, joined to a world. */
    public static Minecraft client(String commonToml, String clientToml) throws Exception {
        boot(true, commonToml, clientToml);
        return StandInClient.start();
    }

    /** Runs the task on the server thread (between two ticks) and waits for it. */
    public static void onServer(Runnable task) throws Exception {
        // The server returned by StandInServer.start() is the executor; a task that does not
        // finish within 10 seconds makes get throw a TimeoutException.
        CompletableFuture.runAsync(task, StandInServer.start()).get(10, TimeUnit.SECONDS);
    }

    /** Waits until the server has run at least this many more whole ticks. */
    public static void ticks(int count) throws Exception {
        synchronized (TICKS) {
            if (!counting) {
                counting = true;
                // Registered on first use only, inside the TICKS lock, so two callers cannot add
                // it twice.
                MinecraftForge.EVENT_BUS.addListener((TickEvent.ServerTickEvent event) -> {
                    if (event.phase == TickEvent.Phase.END) {
                        TICKS.incrementAndGet();
                    }
                });
            }
        }
        // The tick under way when this is called may be past its level ticks, so it does not count.
        int target = TICKS.get() + count + 1;
        // Example: with 12 ticks counted and a count of 2 the target is 15; if it is not reached
        // within ten seconds the wait fails.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (TICKS.get() < target) {
            if (System.nanoTime() > deadline) {
                throw new IllegalStateException("the server stopped ticking");
            }
            Thread.sleep(5);
        }
    }

    /** The messages logged since the launch began (all loggers) that contain {@code text}. */
    public static List<String> logged(String text) {
        return LOG.stream().filter(line -> line.contains(text)).toList();
    }

    /** The messages logged from now on (all loggers), as a live list. */
    public static List<String> captureLog() {
        List<String> lines = new CopyOnWriteArrayList<>();
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        // The appender name carries nanoTime, so repeated captures add separate appenders instead
        // of clashing; only the formatted message is kept, not the level or the logger.
        Appender appender = new AbstractAppender("test-capture-" + System.nanoTime(), null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                lines.add(event.getMessage().getFormattedMessage());
            }
        };
        appender.start();
        // Attached to the root logger; updateLoggers makes existing loggers pick up the changed
        // configuration.
        context.getConfiguration().getRootLogger().addAppender(appender, null, null);
        context.updateLoggers();
        return lines;
    }

    public static Path gameDir() {
        return gameDir;
    }

    private static synchronized void boot(boolean client, String commonToml, String clientToml) throws Exception {
        // A second boot in the same JVM returns here and ignores its client flag and TOML.
        if (gameDir != null) {
            return;
        }
        // The game directory is created under the working directory with a vha-test- prefix; both
        // config files are written even when empty.
        gameDir = Files.createTempDirectory(Path.of("").toAbsolutePath(), "vha-test-");
        Path config = Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(config.resolve("vhaccelerator-common.toml"), commonToml);
        Files.writeString(config.resolve("vhaccelerator-client.toml"), clientToml);
        Launcher.boot(client, gameDir);
    }
}
