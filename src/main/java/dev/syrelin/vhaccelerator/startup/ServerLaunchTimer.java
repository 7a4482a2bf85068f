/*
 * Holds the single dedicated-server startup report in a static field and wraps every recording
 * call in StartupDiagnostics.run or get under a label. attach creates the report first;
 * checkpoints, spans, observations and operations are then added from any thread, with a
 * thread-local task context giving parents to operations that run inside a reload task.
 * markStartedEmission ends the sequence by writing the report as JSON under logs/vhaccelerator,
 * either at once or when StartupRecorder runs the deferred write.
 */
package dev.syrelin.vhaccelerator.startup;

import dev.syrelin.vhaccelerator.VHAccelerator;
import dev.syrelin.vhaccelerator.bootstrap.BootstrapCommonConfig;
import dev.syrelin.vhaccelerator.util.CacheFiles;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Owns the dedicated-server startup report from attachment (when the mixin config plugin loads)
 * until it is written after the server-started event. Every entry point is a no-op before
 * attachment and on a physical client.
 */
public final class ServerLaunchTimer {
    /** Estimated System.nanoTime of JVM start, derived from the JVM uptime. */
    private static final long PROCESS_START_NANOS =
            System.nanoTime() - ManagementFactory.getRuntimeMXBean().getUptime() * 1_000_000L;
    /** Parent span and reload generation of the reload task running on this thread. */
    private static final ThreadLocal<OperationParent> TASK_CONTEXT = new ThreadLocal<>();
    /**
     * Lets markStartedEmission hand the report off for writing once, even if the started hook
     * fires more than once or on two threads.
     */
    private static final AtomicBoolean EMISSION = new AtomicBoolean();

    /**
     * Null until attach succeeds on a dedicated server; each entry point copies it into a local
     * once, so a single call works on one report throughout.
     */
    private static volatile ServerStartupReport report;
    private static volatile boolean detailed;
    /**
     * Set when writing begins, which ends detailedActive even if the write then fails.
     */
    private static volatile boolean emitted;

    private ServerLaunchTimer() {
    }

    /**
     * Creates the report once, on a dedicated server only. Detailed mode follows diagnostics.timers
     * as the common TOML holds it at launch.
     */
    public static synchronized void attach() {
        // Once a report exists this returns at once; on a client the report stays null, so a later
        // call runs the whole check again.
        if (report != null) return;
        StartupDiagnostics.run("timer.attach", () -> {
            if (FMLEnvironment.dist != Dist.DEDICATED_SERVER) return;
            RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
            // The current nanoTime and uptime go into the clock mapping next to
            // PROCESS_START_NANOS, which was taken at class initialization as nanoTime minus
            // uptime × 1,000,000; an uptime of 4,000 ms places the JVM start 4,000,000,000 ns
            // earlier.
            long now = System.nanoTime();
            long uptime = runtime.getUptime();
            boolean timers = BootstrapCommonConfig.bool("diagnostics", "timers", false);
            ServerStartupReport created = new ServerStartupReport(new ServerStartupReport.ClockMapping(
                    runtime.getStartTime(), PROCESS_START_NANOS, now, Instant.now().toString(), uptime,
                    "JVM start estimated from uptime in milliseconds; records use System.nanoTime"), timers);
            StartupDiagnostics.attach(created);
            detailed = timers;
            report = created;
            // The report is published only after StartupDiagnostics holds it, and the attachment
            // checkpoint is its first record.
            created.checkpoint("attachment", "hook:mixin config plugin load");
            StartupRecorder.launchStarted(created.runId());
        });
    }

    /** True while a detailed report is attached and not yet written. */
    static boolean detailedActive() {
        // With timers=false this is always false; with timers=true it is true from attach until
        // write sets emitted.
        return detailed && report != null && !emitted;
    }

    static ServerStartupReport currentReport() {
        return report;
    }

    static long processStartNanos() {
        return PROCESS_START_NANOS;
    }

    public static void checkpoint(String name, String marker) {
        ServerStartupReport current = report;
        if (current != null) {
            StartupDiagnostics.run("checkpoint", () -> current.checkpoint(name, marker));
        }
    }

    /** Returns null when nothing was recorded; endSpan accepts that null. */
    public static ServerStartupReport.Span beginSpan(String name, String parentId, Long generation, String group) {
        ServerStartupReport current = report;
        return current == null ? null
                : StartupDiagnostics.get("span.begin", () -> current.beginSpan(name, parentId, generation, group), null);
    }

    public static void endSpan(ServerStartupReport.Span span, Throwable failure) {
        ServerStartupReport current = report;
        if (current != null && span != null) {
            StartupDiagnostics.run("span.end", () -> current.endSpan(span, failure));
        }
    }

    static void observation(String name, Map<String, ?> values) {
        ServerStartupReport current = report;
        if (current != null) {
            StartupDiagnostics.run("observation", () -> current.observation(name, values));
        }
    }

    /** Operations entered inside a reload task are parented to that task's span and generation. */
    static void enterOperation(String operation, String ownerClass) {
        ServerStartupReport current = report;
        if (current == null) return;
        // The task context is read here on the calling thread, since TASK_CONTEXT is thread-local;
        // without one, the operation is recorded with no parent span or generation.
        OperationParent parent = TASK_CONTEXT.get();
        StartupDiagnostics.run("operation.enter", () -> {
            if (parent == null) current.enterOperation(operation, ownerClass);
            else current.enterOperation(operation, ownerClass, parent.spanId(), parent.generation());
        });
    }

    static void exitOperation(String operation, Long payloadBytes) {
        ServerStartupReport current = report;
        if (current != null) {
            StartupDiagnostics.run("operation.exit", () -> current.exitOperation(operation, payloadBytes));
        }
    }

    /** Returns the context it replaced, for restoreTaskContext. */
    static OperationParent enterTaskContext(String parentSpanId, long generation) {
        // Callers pass the returned value back to restoreTaskContext on the same thread, so nested
        // reload tasks restore the outer context.
        OperationParent previous = TASK_CONTEXT.get();
        TASK_CONTEXT.set(new OperationParent(parentSpanId, generation));
        return previous;
    }

    static void restoreTaskContext(OperationParent previous) {
        // A null previous means no context was set before, so the entry is removed rather than set
        // to null.
        if (previous == null) TASK_CONTEXT.remove();
        else TASK_CONTEXT.set(previous);
    }

    public static void markDone() {
        checkpoint("done", "hook:DedicatedServer.initServer Done log constant");
    }

    /**
     * Records server_started and emits the report once: after the lifecycle ledger when
     * StartupRecorder has one to publish, otherwise at once.
     */
    public static void markStartedEmission() {
        ServerStartupReport current = report;
        // compareAndSet lets only the first caller that has an attached report continue; without a
        // report the flag stays false, so a later call can still emit.
        if (current == null || !EMISSION.compareAndSet(false, true)) return;
        checkpoint("server_started", "hook:ServerLifecycleHooks.handleServerStarted HEAD");
        // The write is wrapped so StartupRecorder can run it later; deferOutput reports whether it
        // took the runnable, and a failure there counts as false, which means writing at once.
        Runnable emit = () -> StartupDiagnostics.run("report.write", () -> write(current));
        if (!StartupDiagnostics.get("report.defer", () -> StartupRecorder.deferOutput(current, emit), false)) {
            emit.run();
        }
    }

    private static void write(ServerStartupReport current) {
        // Set before rendering, so detailed recording stops for the rest of the run even when
        // rendering or writing fails.
        emitted = true;
        String json;
        try {
            json = current.toJson();
        } catch (RuntimeException | LinkageError failure) {
            StartupDiagnostics.failure("report.render", failure);
            // A render failure is recorded and fallbackJson is written in its place, so a report
            // file is still produced.
            json = current.fallbackJson();
        }
        try {
            Path directory = FMLPaths.GAMEDIR.get().resolve("logs/vhaccelerator");
            Files.createDirectories(directory);
            Path target = directory.resolve("startup-" + current.runId() + ".json");
            // The JSON goes to a temporary sibling first and is then moved over the target, so a
            // report with the same run id is replaced only by a finished file; an IOException is
            // logged and goes no further.
            Path temporary = directory.resolve(target.getFileName() + CacheFiles.TEMP_SUFFIX);
            Files.writeString(temporary, json, StandardCharsets.UTF_8);
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
            // The warning points readers to diagnosticFailures inside the report when any
            // diagnostics call failed.
            if (current.diagnosticsFailed()) {
                VHAccelerator.LOGGER.warn("Startup report written to {}; startup diagnostics failed, see diagnosticFailures", target);
            } else {
                VHAccelerator.LOGGER.info("Startup report written to {}", target);
            }
        } catch (IOException failure) {
            VHAccelerator.LOGGER.warn("Startup report could not be written: {}", failure.toString());
        }
    }

    record OperationParent(String spanId, Long generation) {
    }
}
