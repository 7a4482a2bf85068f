/*
 * Runs at most one Java Flight Recorder recording per instance during startup. The state moves
 * from IDLE to RECORDING to STOPPED, or ends in UNAVAILABLE or FAILED. start acts only in IDLE and
 * stop only in RECORDING, so a recorder is not restarted. Recording goes through a Backend, which
 * falls back to one reporting unavailable when the JDK backend cannot load. Older startup files
 * are pruned before a new recording begins, and failures are logged through warn and reported by
 * return value.
 */
package dev.syrelin.vhaccelerator.startup;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

public final class StartupJfrRecorder {
    public static final long TAIL_SECONDS = 30L;

    interface Backend {
        boolean available();
        Handle start(String name, Path destination) throws Exception;
    }
    interface Handle {
        void stopAndWrite() throws Exception;
    }

    public enum State {
        IDLE,
        RECORDING,
        STOPPED,
        UNAVAILABLE,
        FAILED
    }

    private final Backend backend;
    private final Consumer<String> info;
    private final Consumer<String> warn;
    private State state = State.IDLE;
    private Handle handle;
    private Path destination;

    public StartupJfrRecorder(Consumer<String> info, Consumer<String> warn) {
        this(loadBackend(), info, warn);
    }

    StartupJfrRecorder(Backend backend, Consumer<String> info, Consumer<String> warn) {
        this.backend = backend;
        this.info = info;
        this.warn = warn;
    }

    private static Backend loadBackend() {
        try {
            // A runtime or linkage failure here selects a backend whose available() is false, so
            // start ends in UNAVAILABLE instead of FAILED.
            return new JdkJfrBackend();
        } catch (RuntimeException | LinkageError missing) {
            return new Backend() {
                @Override public boolean available() { return false; }
                @Override public Handle start(String name, Path destination) {
                    throw new IllegalStateException("JFR unavailable");
                }
            };
        }
    }

    public synchronized State state() { return state; }
    public synchronized Path destination() { return destination; }

    public synchronized boolean start(Path logDirectory, String runId) {
        // A repeated call returns true only while recording; after a stop, a failure or
        // unavailability it does nothing and returns false.
        if (state != State.IDLE) return state == State.RECORDING;
        try {
            if (!backend.available()) {
                state = State.UNAVAILABLE;
                warn.accept("Startup JFR recording requested, but Java Flight Recorder is not available on this JVM");
                return false;
            }
            // The directory must exist before it is listed for pruning and before the backend
            // writes into it.
            Files.createDirectories(logDirectory);
            Path target = logDirectory.resolve("startup-" + runId + ".jfr");
            // Pruning runs before the new file exists and excludes target by path, so the new
            // recording is never counted among the old ones.
            prune(logDirectory, target);
            handle = backend.start("VHA startup " + runId, target);
            // The destination and the state are set only after the backend has started, so a
            // failed start leaves the destination null.
            destination = target;
            state = State.RECORDING;
            info.accept("Startup JFR recording started; it will be written to " + target);
            return true;
        } catch (IOException | RuntimeException | LinkageError | AssertionError failure) {
            fail("start", failure);
            return false;
        } catch (Exception failure) {
            fail("start", failure);
            return false;
        }
    }

    public static final int KEEP_RECORDINGS = 3;

    static void prune(Path logDirectory, Path current) {
        try (Stream<Path> files = Files.list(logDirectory)) {
            List<Path> old = files
                    .filter(path -> path.getFileName().toString().startsWith("startup-")
                            && path.getFileName().toString().endsWith(".jfr") && !path.equals(current))
                    .sorted(Comparator.comparingLong(StartupJfrRecorder::modified).reversed()
                            .thenComparing(Comparator.reverseOrder()))
                    .toList();
            // The two newest are previous-run context; the current file is the third.
            for (int i = KEEP_RECORDINGS - 1; i < old.size(); i++) {
                try { Files.deleteIfExists(old.get(i)); }
                catch (IOException | RuntimeException cleanup) { /* never block startup */ }
            }
        } catch (IOException | RuntimeException listing) { /* never block startup */ }
    }

    private static long modified(Path path) {
        try { return Files.getLastModifiedTime(path).toMillis(); }
        catch (IOException failure) { return 0L; }
    }

    public synchronized Path stop() {
        if (state != State.RECORDING) return null;
        // The handle is cleared before writing, so a failed stop leaves nothing to retry; the
        // state then moves to STOPPED or FAILED.
        Handle active = handle;
        handle = null;
        try {
            active.stopAndWrite();
            state = State.STOPPED;
            info.accept("Startup JFR recording written to " + destination);
            return destination;
        } catch (RuntimeException | LinkageError | AssertionError failure) {
            fail("stop", failure);
            return null;
        } catch (Exception failure) {
            fail("stop", failure);
            return null;
        }
    }

    public Thread stopLater(long delayMillis) {
        Thread thread = new Thread(() -> {
            // An interrupt ends the wait early and the recording is still stopped; a negative
            // delay counts as zero.
            try { Thread.sleep(Math.max(0L, delayMillis)); } catch (InterruptedException interrupted) { }
            // stop is synchronized and checks for RECORDING, so this returns null without effect
            // if stop was already called.
            stop();
        }, "VHA startup JFR stop");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private void fail(String stage, Throwable failure) {
        // The state is set before logging, so a throwing warn consumer cannot leave the recorder
        // in its previous state.
        state = State.FAILED;
        try {
            warn.accept("Startup JFR recording could not " + stage + ": "
                    + failure.getClass().getSimpleName() + ": " + failure.getMessage());
        } catch (RuntimeException | LinkageError | AssertionError loggingFailure) {
            // diagnostics failure must not affect startup or shutdown
        }
    }
}
