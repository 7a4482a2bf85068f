/*
 * Keeps diagnostic code from disturbing startup. run and get catch runtime exceptions, linkage
 * errors and assertion errors, and failure turns each one into a bounded Failure record. A failure
 * goes to the current startup report when there is one. Otherwise it goes into a buffer of up to
 * 64 distinct entries, which attach later moves into a report. Only a first occurrence is logged.
 */
package dev.syrelin.vhaccelerator.startup;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;

public final class StartupDiagnostics {
    /**
     * Keeps insertion order and drops duplicates by record equality, so attach replays failures in
     * the order they happened.
     */
    private static final Set<Failure> unattachedFailures = new LinkedHashSet<>();

    private StartupDiagnostics() {}

    public static void run(String stage, Runnable action) {
        get(stage, () -> { action.run(); return null; }, null);
    }

    public static <T> T get(String stage, Supplier<T> action, T fallback) {
        try {
            // Other errors, such as OutOfMemoryError, are not caught and still propagate.
            return action.get();
        } catch (RuntimeException | LinkageError | AssertionError failure) {
            failure(stage, failure);
            return fallback;
        }
    }

    public static void failure(String stage, Throwable failure) {
        failure(ServerLaunchTimer.currentReport(), stage, failure, detail -> LogManager.getLogger("VH Accelerator")
                .warn("Startup diagnostics invalid at {}: {}: {}", detail.stage(), detail.exceptionClass(), detail.reason()));
    }

    static void failure(ServerStartupReport report, String stage, Throwable failure,
            Consumer<Failure> warning) {
        try {
            // The stage is cut to 96 characters and the message to 384, and a null message is
            // recorded as "unavailable".
            Failure detail = new Failure(bounded(stage, 96), failure.getClass().getName(), bounded(failure.getMessage(), 384));
            boolean first;
            if (report != null) {
                // The report's boolean answer decides whether this failure is logged.
                first = report.diagnosticFailure(detail);
            } else {
                synchronized (unattachedFailures) {
                    // Once 64 entries are buffered, further failures are neither kept nor logged,
                    // and a repeat of a failure already buffered is not logged again.
                    first = unattachedFailures.size() < 64 && unattachedFailures.add(detail);
                }
            }
            if (first) {
                try {
                    warning.accept(detail);
                } catch (RuntimeException | LinkageError | AssertionError loggingFailure) {
                    // diagnostic logging must not escape
                }
            }
        } catch (RuntimeException | LinkageError | AssertionError ignored) {
            // diagnostics reporting must not escape
        }
    }

    static void attach(ServerStartupReport report) {
        synchronized (unattachedFailures) {
            unattachedFailures.forEach(report::diagnosticFailure);
            unattachedFailures.clear();
        }
    }

    private static String bounded(String value, int limit) {
        if (value == null) {
            return "unavailable";
        }
        // Control characters become spaces, so a message cannot split the log line it is written
        // into.
        String safe = value.replaceAll("[\\p{Cntrl}]", " ");
        return safe.length() <= limit ? safe : safe.substring(0, limit);
    }

    public record Failure(String stage, String exceptionClass, String reason) {}
}
