package dev.syrelin.vhaccelerator.startup;

import dev.syrelin.vhaccelerator.VHAccelerator;
import dev.syrelin.vhaccelerator.bootstrap.BootstrapCommonConfig;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventListener;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLDedicatedServerSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.minecraftforge.fml.event.lifecycle.InterModEnqueueEvent;
import net.minecraftforge.fml.event.lifecycle.InterModProcessEvent;
import net.minecraftforge.fml.javafmlmod.FMLModContainer;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.forgespi.language.IModFileInfo;

/**
 * Facade for the startup diagnostics: the optional startup JFR recording and the timing of
 * lifecycle event listeners on the mod and Forge buses.
 *
 * <p>Each operation runs through {@link StartupDiagnostics#run}, so a failure in the
 * recorder is isolated from startup itself. A failed bus installation abandons the session
 * and restores every listener installed so far.
 */
public final class StartupRecorder {
    /** Count passed to {@link LifecycleListenerLedger#logBlock} for the lifecycle log block. */
    private static final int LOG_COUNT = 10;

    /** Single process-wide instance; the package-private pieces below stay unit-testable. */
    private static final StartupRecorder INSTANCE = new StartupRecorder(
        new MemoizedFlag(
            () -> BootstrapCommonConfig.bool("diagnostics", "timers", false)),
        new MemoizedFlag(
            () -> BootstrapCommonConfig.bool("diagnostics", "startupJfr", false)),
        StartupRecorder::forgeBuses,
        message -> VHAccelerator.LOGGER.info("{}", message),
        message -> VHAccelerator.LOGGER.warn("{}", message));

    /** Whether lifecycle listener timing is enabled. */
    private final BooleanSupplier timers;

    /** Whether the startup JFR recording is enabled. */
    private final BooleanSupplier jfrEnabled;

    /** Supplies the lifecycle-bus adapter; only consulted once timers are enabled. */
    private final Supplier<Buses> busFactory;

    /** Normal log sink for the startup summary. */
    private final Consumer<String> info;

    /** Warning sink for startup diagnostics. */
    private final Consumer<String> warn;

    /** Zero origin for every lifecycle row; production uses {@link ServerLaunchTimer#processStartNanos}. */
    private final LongSupplier originNanos;

    /** JFR backend override; {@code null} uses the recorder's default backend. */
    private final StartupJfrRecorder.Backend jfrBackend;

    /** The one measurement session, created lazily on the first bus installation. */
    private Session session;

    /** The optional startup JFR recorder. */
    private StartupJfrRecorder jfr;

    /** Guards the one-time handling of the server-started step. */
    private boolean startedHandled;

    /** The lifecycle-bus adapter used to install and attribute the timed listeners. */
    interface Buses {
        /** Installs the timing wrappers onto every loaded mod's bus, recording into {@code ledger}. */
        void installModBuses(LifecycleListenerLedger ledger, Consumer<LifecycleListenerWrapping.Installation> sink);

        /** Installs the timing wrappers for the server events on the global Forge bus. */
        void installForgeBus(LifecycleListenerLedger ledger, Consumer<LifecycleListenerWrapping.Installation> sink);

        /** Maps a listener class to the loaded mod that implements it, or null. */
        Function<Class<?>, String> modOfClass();
    }

    /** Everything live for one measured launch. */
    private static final class Session {
        /** The launch's lifecycle ledger. */
        final LifecycleListenerLedger ledger;

        /** Every installation, for the symmetric uninstall. */
        final List<LifecycleListenerWrapping.Installation> installations = new ArrayList<>();

        /** The report the lifecycle ledger is added to, once output has been deferred. */
        ServerStartupReport report;

        /** The deferred output action, run after the lifecycle block. */
        Runnable emit;

        /** Set once the session has ended, either at server start or when abandoned. */
        boolean finished;

        /** Bus installation failed; the whole session stands down silently. */
        boolean broken;

        Session(LifecycleListenerLedger ledger) {
            this.ledger = ledger;
        }
    }

    StartupRecorder(BooleanSupplier timers, BooleanSupplier jfrEnabled, Supplier<Buses> busFactory,
                    Consumer<String> info, Consumer<String> warn) {
        this(timers, jfrEnabled, busFactory, info, warn,
            ServerLaunchTimer::processStartNanos, null);
    }

    StartupRecorder(BooleanSupplier timers, BooleanSupplier jfrEnabled,
                    Supplier<Buses> busFactory, Consumer<String> info, Consumer<String> warn,
                    LongSupplier originNanos, StartupJfrRecorder.Backend jfrBackend) {
        this.timers = timers;
        this.jfrEnabled = jfrEnabled;
        this.busFactory = busFactory;
        this.info = info;
        this.warn = warn;
        this.originNanos = originNanos;
        this.jfrBackend = jfrBackend;
    }

    /**
     * Resolves the mod owning a class: by module name first, then by the exact file path,
     * then by the first registered path that contains the class's location.
     */
    static String resolveMod(String module, Map<String, String> modsByModule,
                             Supplier<Path> file, Map<Path, String> loadedByFile) {
        // A class in an unnamed module has a null module name and goes straight to the location
        // lookup.
        if (module != null) {
            String mod = modsByModule.get(module);
            if (mod != null) {
                return mod;
            }
        }
        // The location supplier runs only after the module lookup misses, so code sources are
        // resolved only for those classes.
        Path loaded = file.get();
        if (loaded == null) {
            return null;
        }
        String exact = loadedByFile.get(loaded);
        if (exact != null) {
            return exact;
        }
        for (Map.Entry<Path, String> e : loadedByFile.entrySet()) {
            try {
                // Entries on another file system are skipped before startsWith. startsWith
                // compares whole name elements, so /mods/a does not contain /mods/ab/x.jar. When
                // several entries contain the location, the winner follows the map's iteration
                // order.
                if (loaded.getFileSystem() == e.getKey().getFileSystem() && loaded.startsWith(e.getKey())) {
                    return e.getValue();
                }
            } catch (final RuntimeException ignored) { // an unusable path simply does not match
            }
        }
        return null;
    }

    /** The FML+Forge adapter, built lazily once and kept for the process (its caches with it). */
    private static synchronized Buses forgeBuses() {
        // Built once under the class lock and shared by every session, so the mod file scan is not
        // repeated.
        if (forgeBuses == null) {
            forgeBuses = new ForgeBuses();
        }
        return forgeBuses;
    }

    private static Buses forgeBuses;

    /** Starts the startup JFR recording, if enabled. */
    public static void launchStarted(final String runId) {
        // The directory is resolved only inside the start step, after the flag check, so game
        // paths are not touched when JFR is off.
        INSTANCE.onLaunchStarted(runId, () -> FMLPaths.GAMEDIR.get()
            .resolve("logs/vhaccelerator"));
    }

    /** Installs the timing wrappers on the mod buses. */
    public static void beforeModLoading() {
        INSTANCE.onBeforeModLoading();
    }

    /** Installs the timing wrappers on the Forge bus. */
    public static void beforeServerInit() {
        INSTANCE.onBeforeServerInit();
    }

    /** Schedules the JFR stop, uninstalls the wrappers, publishes the block and runs the deferred output. */
    public static void startedReturned() {
        INSTANCE.onStartedReturned();
    }

    /**
     * When a live session has installed listeners, parks {@code emit} to run after the
     * lifecycle block and returns {@code true}; otherwise returns {@code false}.
     */
    static boolean deferOutput(final ServerStartupReport report, final Runnable emit) {
        return INSTANCE.onDeferOutput(report, emit);
    }

    /** Starts the optional JFR recording into the given log directory. */
    void onLaunchStarted(final String runId, final Supplier<Path> directory) {
        StartupDiagnostics.run("jfr.start", () -> {
            // The flag is memoized, so the first read fixes it for the process.
            if (!this.jfrEnabled.getAsBoolean()) {
                return;
            }
            final StartupJfrRecorder recorder = this.jfrBackend == null
                ? new StartupJfrRecorder(this.info, this.warn)
                : new StartupJfrRecorder(this.jfrBackend, this.info, this.warn);
            // The recorder is published before start so onStartedReturned can see it even when
            // start throws. Its state is checked there before a stop is scheduled.
            synchronized (this) {
                this.jfr = recorder;
            }
            recorder.start(directory.get(), runId);
        });
    }

    void onBeforeModLoading() {
        StartupDiagnostics.run("lifecycle.install.mods", () -> {
            // Returns null when timers are off, after server start, or after a failed install, so
            // later installs do nothing.
            final Session session = activeSession();
            if (session == null) return;
            try {
                this.busFactory.get().installModBuses(session.ledger, session.installations::add);
            } catch (final RuntimeException | LinkageError | AssertionError failure) {
                abandon(session);
                throw failure;
            }
        });
    }

    void onBeforeServerInit() {
        StartupDiagnostics.run("lifecycle.install.forge", () -> {
            final Session session = activeSession();
            if (session == null) return;
            try {
                this.busFactory.get().installForgeBus(session.ledger, session.installations::add);
            } catch (final RuntimeException | LinkageError | AssertionError failure) {
                abandon(session);
                throw failure;
            }
        });
    }

    private void abandon(final Session session) {
        // Both flags are set under the lock before anything is uninstalled, so onDeferOutput and
        // onStartedReturned already treat the session as ended.
        synchronized (this) {
            session.broken = true;
            session.finished = true;
        }
        for (final LifecycleListenerWrapping.Installation installation : session.installations) {
            // Each uninstall is isolated, so one failure does not leave the rest wrapped.
            StartupDiagnostics.run("lifecycle.restore", installation::uninstall);
        }
        session.installations.clear();
    }

    private synchronized Session activeSession() {
        if (this.session == null) {
            // Timers are read only while no session exists; once a session is created, the flag is
            // not consulted again.
            if (!this.timers.getAsBoolean()) {
                return null;
            }
            // The origin is read once, so every lifecycle row shares the same zero.
            this.session = new Session(new LifecycleListenerLedger(this.originNanos.getAsLong()));
        }
        return !this.session.finished && !this.session.broken ? this.session : null;
    }

    synchronized boolean onDeferOutput(final ServerStartupReport report, final Runnable emit) {
        final Session session = this.session;
        // Defers only when listeners were actually installed. Otherwise the caller emits at once
        // instead of waiting for a block that will never be printed. A broken session is already
        // finished.
        if (session == null || session.finished || session.installations.isEmpty()) {
            return false;
        }
        session.report = report;
        session.emit = emit;
        return true;
    }

    void onStartedReturned() {
        final StartupJfrRecorder recorder;
        final Session session;
        synchronized (this) {
            // Runs at most once; later calls return even if the first one failed part way.
            if (this.startedHandled) return;
            this.startedHandled = true;
            recorder = this.jfr;
            // A broken session has already restored its listeners and is skipped. Marking finished
            // under the lock makes any later onDeferOutput return false, so its caller emits
            // directly.
            session = this.session == null || this.session.broken ? null : this.session;
            if (session != null) {
                session.finished = true;
            }
        }
        if (recorder != null) {
            StartupDiagnostics.run("jfr.schedule", () -> {
                // A stop is scheduled only while the recorder is still RECORDING, so a failed or
                // already stopped recording is left alone. Recording continues past server start
                // until the delayed stop.
                if (recorder.state() == StartupJfrRecorder.State.RECORDING) {
                    recorder.stopLater(30_000);
                }
            });
        }
        if (session == null) return;
        try {
            // Listeners are restored before the ledger is read, so the snapshot is taken after
            // timing has stopped.
            for (final LifecycleListenerWrapping.Installation installation : session.installations) {
                StartupDiagnostics.run("lifecycle.uninstall", installation::uninstall);
            }
            StartupDiagnostics.run("lifecycle.report", () -> publish(session));
        } finally {
            // Runs in finally so deferred output is not lost if uninstalling or publishing throws.
            final Runnable emit = session.emit;
            if (emit != null) emit.run();
        }
    }

    private void publish(final Session session) {
        final LifecycleListenerLedger.Snapshot snapshot = session.ledger.snapshot();
        // The report is null when no output was deferred; the log block is still printed.
        if (session.report != null) {
            session.report.lifecycleLedger(LifecycleListenerLedger.toReport(snapshot));
        }
        this.info.accept(LifecycleListenerLedger.logBlock(snapshot, LOG_COUNT));
    }

    /** Caches a flag after its first read. */
    private static final class MemoizedFlag implements BooleanSupplier {
        private final BooleanSupplier source;

        private volatile Boolean value;

        MemoizedFlag(final BooleanSupplier source) {
            this.source = source;
        }

        @Override
        public boolean getAsBoolean() {
            // Two threads racing on the first read may each call the source; after that the cached
            // value is returned.
            Boolean v = this.value;
            if (v == null) {
                v = this.source.getAsBoolean();
                this.value = v;
            }
            return v;
        }
    }

    /**
     * FML+Forge adapter over the two lifecycle buses: wraps the mod-bus lifecycle events of
     * every Java mod and the server events on the Forge bus, and attributes listener classes
     * to mods by module name or jar location.
     */
    private static final class ForgeBuses implements Buses {
        /** Mod-bus lifecycle events that are timed. */
        private static final List<Class<? extends Event>> MOD_EVENTS = List.of(FMLCommonSetupEvent.class,
            FMLDedicatedServerSetupEvent.class, InterModEnqueueEvent.class, InterModProcessEvent.class,
            FMLLoadCompleteEvent.class);

        /** Forge-bus server events that are timed. */
        private static final List<Class<? extends Event>> FORGE_EVENTS = List.of(ServerAboutToStartEvent.class,
            ServerStartingEvent.class, ServerStartedEvent.class, RegisterCommandsEvent.class,
            AddReloadListenerEvent.class);

        /** Mod file path → owning mod id; built together with {@link #moduleMods} in {@link #modOfClass}. */
        private Map<Path, String> modFiles;

        /** Module name → owning mod id. */
        private Map<String, String> moduleMods;

        /** Lazily built listener owner resolver. */
        private ListenerOwners owners;

        private synchronized ListenerOwners owners() {
            if (owners == null) {
                owners = new ListenerOwners(modOfClass());
            }
            return owners;
        }

        @Override
        public void installModBuses(final LifecycleListenerLedger ledger,
                                    final Consumer<LifecycleListenerWrapping.Installation> sink) {
            final Function<IEventListener, LifecycleListenerLedger.Described> describe = describer();
            ModList.get().forEachModContainer((id, mc) -> {
                // Only Java mod containers expose a mod event bus here.
                if (mc instanceof FMLModContainer fmlMod) {
                    // Rows are keyed as "mod:" plus the mod id.
                    sink.accept(LifecycleListenerWrapping.install(ledger, "mod:" + id,
                        LifecycleListenerWrapping.busId(fmlMod.getEventBus()), MOD_EVENTS, describe));
                }
            });
        }

        @Override
        public void installForgeBus(final LifecycleListenerLedger ledger,
                                    final Consumer<LifecycleListenerWrapping.Installation> sink) {
            sink.accept(LifecycleListenerWrapping.install(ledger, "forge",
                LifecycleListenerWrapping.busId(MinecraftForge.EVENT_BUS), FORGE_EVENTS, describer()));
        }

        private Function<IEventListener, LifecycleListenerLedger.Described> describer() {
            // The owner resolver, and with it the mod file scan, is built on the first listener
            // description, not when the describer is created.
            return listener -> owners().describe(listener);
        }

        @Override
        public synchronized Function<Class<?>, String> modOfClass() {
            // Built once; mod files added to the list later are not seen.
            if (modFiles == null) {
                final Map<Path, String> files = new HashMap<>();
                final Map<String, String> modules = new HashMap<>();
                for (final IModFileInfo info : ModList.get().getModFiles()) {
                    // Files declaring no mods are skipped. A file with several mods is attributed
                    // to its first mod only.
                    if (info.getMods().isEmpty()) {
                        continue;
                    }
                    final String modId = info.getMods().get(0).getModId();
                    // Normalized so it matches the normalized class locations.
                    files.put(info.getFile().getFilePath().toAbsolutePath().normalize(), modId);
                    try {
                        // putIfAbsent keeps the first file for a duplicate module name. If the jar
                        // name cannot be read, the file is still found by path.
                        modules.putIfAbsent(info.getFile().getSecureJar().name(), modId);
                    } catch (final RuntimeException | LinkageError ignored) {
                    }
                }
                this.modFiles = files;
                this.moduleMods = modules;
            }
            final Map<Path, String> files = this.modFiles;
            final Map<String, String> modules = this.moduleMods;
            return listenerClass -> resolveMod(listenerClass.getModule().getName(), modules,
                () -> locationOf(listenerClass), files);
        }

        /** The location a class was loaded from, or {@code null} when unresolvable. */
        private static Path locationOf(final Class<?> type) {
            try {
                final CodeSource cs = type.getProtectionDomain().getCodeSource();
                URL url = (cs == null) ? null : cs.getLocation();
                if (url == null) {
                    return null;
                }
                // Strip a jar: URL down to the archive itself.
                String spec = url.toString();
                // For example, "jar:file:/mods/a.jar!/x/Y.class" becomes "file:/mods/a.jar".
                if (spec.startsWith("jar:")) {
                    spec = spec.substring(4);
                    final int bang = spec.indexOf("!/");
                    if (bang >= 0) {
                        spec = spec.substring(0, bang);
                    }
                }
                // Unknown URI schemes throw a runtime exception here and end as null, leaving the
                // class unattributed.
                return Paths.get(new URI(spec)).toAbsolutePath().normalize();
            } catch (URISyntaxException | RuntimeException ignored) { // bad URI
                return null;
            }
        }
    }
}
