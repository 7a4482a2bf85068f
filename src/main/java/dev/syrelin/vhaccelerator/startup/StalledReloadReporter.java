/*
 * Tracks each reload listener through a prepare phase and an apply phase and, while a reload is
 * running, periodically logs the listeners that are still open. reloadStarted resets the tracked
 * set and schedules check on a single daemon thread. prepareStarted registers a listener and
 * returns its key, prepareFinished moves that listener to apply, and listenerFinished drops it.
 * check runs every period until it has run maxChecks times or reloadFinished cancels it and shuts
 * the executor down. Every entry point runs through StartupDiagnostics, so a failure is reported
 * instead of reaching the reload code.
 */
package dev.syrelin.vhaccelerator.startup;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

import org.apache.logging.log4j.LogManager;

public final class StalledReloadReporter {
    /**
     * With these defaults the runs come about 60 s apart, since the delay is fixed between runs,
     * so the tenth and last comes roughly ten minutes after reloadStarted.
     */
    static final long CHECK_PERIOD_SECONDS = 60L;
    static final int MAX_CHECKS = 10;

    private static final StalledReloadReporter SHARED = new StalledReloadReporter(
            CHECK_PERIOD_SECONDS,
            TimeUnit.SECONDS,
            MAX_CHECKS,
            System::nanoTime,
            message -> LogManager.getLogger("VH Accelerator").warn(message)
    );

    private final long period;
    private final TimeUnit unit;
    private final int maxChecks;
    private final LongSupplier clock;
    private final Consumer<String> warn;
    /**
     * Maps listener keys to entries. It is concurrent because the listener methods touch it
     * without the instance lock while check iterates it on the scheduler thread.
     */
    private final ConcurrentHashMap<String, Entry> open = new ConcurrentHashMap<>();
    /**
     * This counter is never reset, so keys stay unique across reloads and a late call carrying an
     * old key cannot match a new entry.
     */
    private final AtomicLong keys = new AtomicLong();
    /**
     * The scheduler, the task, the check count and the active generation are read or written only
     * while holding this instance's lock.
     */
    private ScheduledExecutorService scheduler;
    private ScheduledFuture<?> task;
    private int checks;
    /**
     * Stays -1 until the first reloadStarted.
     */
    private long activeGeneration = -1L;

    StalledReloadReporter(long period, TimeUnit unit, int maxChecks, LongSupplier clock,
            Consumer<String> warn) {
        this.period = period;
        this.unit = unit;
        this.maxChecks = maxChecks;
        this.clock = clock;
        this.warn = warn;
    }

    public static StalledReloadReporter shared() {
        return SHARED;
    }

    private enum Phase {
        PREPARE,
        APPLY
    }

    private static final class Entry {
        final String owner;
        final String listenerClass;
        final long generation;
        /**
         * Volatile so the scheduler thread sees a phase change made on the listener's thread
         * without locking.
         */
        volatile Phase phase = Phase.PREPARE;
        final long startedNanos;
        volatile long phaseNanos;

        Entry(String owner, String listenerClass, long generation, long now) {
            this.owner = owner;
            this.listenerClass = listenerClass;
            this.generation = generation;
            this.startedNanos = now;
            this.phaseNanos = now;
        }
    }

    public void reloadStarted(long generation) {
        StartupDiagnostics.run("reload.stalled.start", () -> {
            synchronized (this) {
                // Cancelling first stops the previous reload's periodic task before the count and
                // the generation are reset.
                cancelLocked();
                open.clear();
                activeGeneration = generation;
                checks = 0;
                // The executor is kept across back-to-back reloads and is only built again after
                // reloadFinished has shut it down.
                if (scheduler == null) {
                    scheduler = Executors.newSingleThreadScheduledExecutor(task -> {
                        Thread thread = new Thread(task, "VHA stalled-reload check");
                        thread.setDaemon(true);
                        return thread;
                    });
                }
                // The first check comes one full period after the start, not immediately.
                task = scheduler.scheduleWithFixedDelay(this::check, period, period, unit);
            }
        });
    }

    /** @return an opaque key, or {@code null} if the listener could not be recorded */
    public String prepareStarted(String owner, String listenerClass, long generation) {
        return StartupDiagnostics.get("reload.stalled.prepare", () -> {
            // Example: the third listener ever recorded gets the key "3". The null fallback means
            // a failure here leaves the listener untracked, and both finish methods ignore a null
            // key.
            String key = Long.toString(keys.incrementAndGet());
            open.put(key, new Entry(owner, listenerClass, generation, clock.getAsLong()));
            return key;
        }, null);
    }

    public void prepareFinished(String key) {
        StartupDiagnostics.run("reload.stalled.barrier", () -> {
            // A null key, or one already removed (for example by a newer reloadStarted clearing
            // the map), is ignored.
            Entry entry = key == null ? null : open.get(key);
            if (entry != null) {
                entry.phase = Phase.APPLY;
                // Apply time is measured from this stamp, while startedNanos stays at the start of
                // prepare.
                entry.phaseNanos = clock.getAsLong();
            }
        });
    }

    public void listenerFinished(String key) {
        StartupDiagnostics.run("reload.stalled.finish", () -> {
            if (key != null) {
                open.remove(key);
            }
        });
    }

    public void reloadFinished() {
        StartupDiagnostics.run("reload.stalled.complete", () -> {
            synchronized (this) {
                cancelLocked();
                open.clear();
                if (scheduler != null) {
                    // shutdown lets a check that is already running finish, and setting the field
                    // to null makes the next reloadStarted build a fresh executor.
                    scheduler.shutdown();
                    scheduler = null;
                }
            }
        });
    }

    private void cancelLocked() {
        if (task != null) {
            task.cancel(false);
            task = null;
        }
    }

    void check() {
        StartupDiagnostics.run("reload.stalled.check", () -> {
            int number;
            long generation;
            synchronized (this) {
                // A null task means the reload finished or the run limit was reached; a run that
                // was already queued or in progress at that moment stops here.
                if (task == null) {
                    return;
                }
                // The number and the generation are copied under the lock so the message matches
                // this run even if a new reload starts meanwhile. Example: with maxChecks 10, the
                // tenth run cancels the task and still reports as check 10/10.
                number = ++checks;
                generation = activeGeneration;
                if (checks >= maxChecks) {
                    cancelLocked();
                }
            }
            long now = clock.getAsLong();
            List<Entry> preparing = new ArrayList<>();
            List<Entry> applying = new ArrayList<>();
            // The map is iterated outside the lock, so entries added or removed during the loop
            // may or may not appear.
            for (Entry entry : open.values()) {
                (entry.phase == Phase.PREPARE ? preparing : applying).add(entry);
            }
            // An empty set logs nothing, but the run still counts toward maxChecks.
            if (preparing.isEmpty() && applying.isEmpty()) {
                return;
            }
            // Both lists start with the oldest prepare start, so the longest-blocked listener
            // leads each section.
            Comparator<Entry> oldest = Comparator.comparingLong(entry -> entry.startedNanos);
            preparing.sort(oldest);
            applying.sort(oldest);
            StringBuilder out = new StringBuilder("Server data reload still unfinished (check ")
                    .append(number).append('/').append(maxChecks)
                    .append(", generation ").append(generation)
                    .append("). Listeners whose reload.prepare is still open: ")
                    .append(preparing.size());
            for (Entry entry : preparing) {
                out.append("\n  - ").append(describe(entry))
                        .append(", prepare open ")
                        .append(millis(now - entry.startedNanos)).append(" ms");
            }
            if (!applying.isEmpty()) {
                out.append("\nListeners finished prepare but not apply: ").append(applying.size());
                // Apply entries report the time since prepareFinished, not the time since the
                // listener began.
                for (Entry entry : applying) {
                    out.append("\n  - ").append(describe(entry))
                            .append(", apply open ")
                            .append(millis(now - entry.phaseNanos)).append(" ms");
                }
            }
            warn.accept(out.toString());
        });
    }

    private static String describe(Entry entry) {
        return "listener " + entry.listenerClass + " (owner " + entry.owner
                + ", generation " + entry.generation + ")";
    }

    private static long millis(long nanos) {
        // A negative span prints as 0. Example: 2_500_000_000 ns prints as 2500 ms.
        return Math.max(0L, nanos) / 1_000_000L;
    }

    int openCount() {
        return open.size();
    }

    /**
     * True while a periodic check is scheduled, and false after reloadFinished or after the last
     * allowed check.
     */
    synchronized boolean scheduled() {
        return task != null;
    }
}
