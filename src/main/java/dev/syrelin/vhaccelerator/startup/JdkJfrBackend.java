/*
 * Starts a disk-backed JDK Flight Recorder recording that uses the built-in "profile" settings,
 * plus execution sampling every 10 ms and thread-blocking, socket and file events of at least 5 ms
 * with stack traces. Retained data is capped at 256 MiB and 30 minutes. The destination is also
 * written when the JVM exits, and the returned handle stops and closes the recording.
 */
package dev.syrelin.vhaccelerator.startup;

import java.nio.file.Path;
import java.time.Duration;

import jdk.jfr.Configuration;
import jdk.jfr.FlightRecorder;
import jdk.jfr.Recording;

/** Backend that creates and owns the disk-backed {@link Recording}. */
final class JdkJfrBackend implements StartupJfrRecorder.Backend {
    private static final long MAX_BYTES = 256L * 1024 * 1024;
    private static final Duration MAX_AGE = Duration.ofMinutes(30);

    @Override
    public boolean available() {
        try {
            // The module is checked first, so a runtime without jdk.jfr answers false before
            // FlightRecorder is touched; a linkage error from missing classes also yields false.
            return ModuleLayer.boot().findModule("jdk.jfr").isPresent() && FlightRecorder.isAvailable();
        } catch (RuntimeException | LinkageError unavailable) {
            return false;
        }
    }

    @Override
    public StartupJfrRecorder.Handle start(String name, Path destination) throws Exception {
        Recording recording = new Recording(Configuration.getConfiguration("profile"));
        try {
            recording.setName(name);
            recording.setToDisk(true);
            recording.setMaxSize(MAX_BYTES);
            recording.setMaxAge(MAX_AGE);
            recording.setDestination(destination);
            recording.setDumpOnExit(true);
            recording.enable("jdk.ExecutionSample").withPeriod(Duration.ofMillis(10));
            for (String event : new String[] {
                "jdk.ThreadPark",
                "jdk.ThreadSleep",
                "jdk.JavaMonitorWait",
                "jdk.JavaMonitorEnter",
                "jdk.SocketRead",
                "jdk.SocketWrite",
                "jdk.FileRead",
                "jdk.FileWrite"
            }) {
                recording.enable(event).withThreshold(Duration.ofMillis(5)).withStackTrace();
            }
            recording.start();
        } catch (Exception | LinkageError failure) {
            // Closes the half-configured recording so a failed setup releases it before the
            // failure goes back to the caller.
            recording.close();
            throw failure;
        }
        return () -> {
            try {
                // Stop runs before close, and the finally block still closes the recording if
                // stopping throws.
                recording.stop();
            } finally {
                recording.close();
            }
        };
    }
}
