/*
 * Keeps per-listener call counts, total durations and maximum durations in atomic counters, plus a
 * bounded list of the slowest single invocations guarded by one lock. A caller registers each
 * listener to get a Slot, which is null past the slot limit, and then passes that slot to record
 * with System.nanoTime start and end values on every run. snapshot copies the retained samples,
 * resolves owners lazily through each slot's resolver, and groups the slot counters by mod.
 * toReport turns a snapshot into ordered maps in milliseconds, and logBlock renders the slowest
 * entries as text.
 */
package dev.syrelin.vhaccelerator.startup;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Supplier;

/**
 * A bounded, lock-light record of how every wrapped mod lifecycle listener spends its time.
 *
 * <p>Records which listener, of which mod, was invoked when, on which thread, and for how long.
 * Each listener owns one slot of atomic counters. Only the top slowest invocations are retained;
 * the per-mod aggregation happens at snapshot time.
 */
public final class LifecycleListenerLedger {
    /** How many single slowest invocations the report retains. */
    public static final int DEFAULT_TOP_LIMIT = 64;

    /** How many listeners may be registered. */
    public static final int DEFAULT_SLOT_LIMIT = 8_192;

    /** How many mods the per-mod breakdown lists; the rest fold into the truncation flag. */
    public static final int MOD_LIMIT = 64;

    /** The owner recorded for listeners that cannot be resolved. */
    static final String UNKNOWN_MOD = "unknown";

    /** The mod owning a listener and a best-effort display name for the listener itself. */
    public record Described(String mod, String listener) {}

    /** Accounting for one wrapped listener. */
    public static final class Slot {
        private final String eventType;
        private final Supplier<Described> resolver;
        private final AtomicLong calls = new AtomicLong();
        private final AtomicLong total = new AtomicLong();
        private final AtomicLong max = new AtomicLong();
        /**
         * Volatile so an owner cached by one snapshot is seen by later ones; two concurrent first
         * calls may both run the resolver.
         */
        private volatile Described described;

        private Slot(String eventType, Supplier<Described> resolver) {
            this.eventType = eventType;
            this.resolver = resolver;
        }

        /**
         * The owner is resolved on first use. A resolver that throws or returns null is replaced
         * by the unknown placeholder, and that placeholder is cached too, so a failing resolver is
         * not called again.
         */
        Described described() {
            Described cached = described;
            if (cached == null) {
                try {
                    // Resolved lazily, only when a snapshot needs the owner.
                    cached = resolver.get();
                } catch (RuntimeException | LinkageError | AssertionError failure) {
                    cached = null;
                }
                if (cached == null) {
                    cached =
                            new Described(UNKNOWN_MOD, "unresolved listener");
                }
                described = cached;
            }
            return cached;
        }
    }

    /** One retained invocation; its slot resolves the owner when rendering a snapshot. */
    private record Sample(Slot slot, String thread, long startNanos, long durationNanos) {}

    /**
     * The System.nanoTime reference that each entry's start offset is measured from.
     */
    private final long originNanos;
    private final int topLimit;
    private final int slotLimit;
    private final ConcurrentLinkedQueue<Slot> slots = new ConcurrentLinkedQueue<>();
    /**
     * Counts accepted registrations; register may briefly push it above slotLimit but rolls it
     * back, so it never stays above.
     */
    private final AtomicInteger slotCount = new AtomicInteger();
    private final AtomicInteger refusedSlots = new AtomicInteger();
    private final LongAdder invocations = new LongAdder();
    private final LongAdder totalNanos = new LongAdder();
    private final Object topLock = new Object();
    private final List<Sample> top = new ArrayList<>();
    /**
     * The shortest duration in a full top list, read without the lock. It stays 0 until the list
     * first fills, so until then every record takes the lock.
     */
    private volatile long topFloorNanos;

    public LifecycleListenerLedger(long originNanos) {
        this(originNanos, DEFAULT_TOP_LIMIT, DEFAULT_SLOT_LIMIT);
    }

    /**
     * Both limits must be at least 1; the top list and the slot bound have no meaning at zero.
     */
    LifecycleListenerLedger(long originNanos, int topLimit, int slotLimit) {
        if (topLimit < 1 || slotLimit < 1) {
            throw new IllegalArgumentException("Ledger limits must be positive");
        }
        this.originNanos = originNanos;
        this.topLimit = topLimit;
        this.slotLimit = slotLimit;
    }

    /** Registers one listener; {@code null} once the slot bound is reached. */
    public Slot register(String eventType, Supplier<Described> resolver) {
        // Increments first and rolls back on overflow, so concurrent callers can never keep more
        // than slotLimit slots. With a limit of 2 and two slots taken, a third caller sees 3,
        // decrements back to 2 and is refused.
        if (slotCount.incrementAndGet() > slotLimit) {
            slotCount.decrementAndGet();
            refusedSlots.incrementAndGet();
            return null;
        }
        Slot slot = new Slot(eventType, resolver);
        slots.add(slot);
        return slot;
    }

    /** Records one finished invocation. */
    public void record(Slot slot, String thread, long startNanos, long endNanos) {
        // A reversed clock pair is clamped to zero so no counter goes negative.
        long duration = Math.max(0, endNanos - startNanos);
        slot.calls.incrementAndGet();
        slot.total.addAndGet(duration);
        // This compare-and-set loop raises max only while the new duration is larger, rereading
        // after a lost race. With 5 stored and threads recording 7 and 9, the value ends at 9
        // whichever thread wins first.
        for (long previous = slot.max.get();
                duration > previous && !slot.max.compareAndSet(previous, duration);
                previous = slot.max.get()) {}
        invocations.increment();
        totalNanos.add(duration);
        // Fast path: once the list is full, a duration not above the floor cannot enter it, so the
        // lock is skipped. A duration equal to the floor is dropped.
        if (duration <= topFloorNanos) {
            return;
        }
        synchronized (topLock) {
            if (top.size() < topLimit) {
                top.add(new Sample(slot, thread, startNanos, duration));
            } else {
                // Linear scan for the shortest retained sample, bounded by topLimit entries.
                int weakest = 0;
                for (int i = 1; i < top.size(); i++) {
                    if (top.get(i).durationNanos() < top.get(weakest).durationNanos()) {
                        weakest = i;
                    }
                }
                // Rechecked under the lock because the floor read before locking may be stale.
                if (duration <= top.get(weakest).durationNanos()) {
                    return;
                }
                top.set(weakest, new Sample(slot, thread, startNanos, duration));
            }
            // The floor is recomputed only once the list is full. With topLimit 2 holding 3 and 8,
            // the floor is 3: a later 3 is dropped without locking, while a 4 replaces the 3 and
            // the floor becomes 4.
            if (top.size() >= topLimit) {
                long floor = Long.MAX_VALUE;
                for (Sample sample : top) {
                    floor = Math.min(floor, sample.durationNanos());
                }
                topFloorNanos = floor;
            }
        }
    }

    /** One retained invocation with its owner resolved and its start relative to the origin. */
    public record Entry(
            String eventType,
            String mod,
            String listener,
            String thread,
            long startOffsetNanos,
            long durationNanos) {}

    /** Aggregate dispatch cost of one owner; only listeners that actually ran are counted. */
    public record ModTotal(String mod, int listeners, long invocations, long totalNanos, long maxNanos) {}

    /** A point-in-time view of the ledger. */
    public record Snapshot(
            int wrappedListeners,
            int refusedListeners,
            long invocations,
            long totalNanos,
            List<Entry> slowest,
            List<ModTotal> perMod,
            boolean modsTruncated) {}

    /**
     * The top list is copied under the lock, so sorting and owner resolution run outside it. Slot
     * counters are read one by one, so while records continue the totals are not a single atomic
     * view.
     */
    public Snapshot snapshot() {
        List<Sample> samples;
        synchronized (topLock) {
            samples = new ArrayList<>(top);
        }
        // Slowest first; equal durations fall back to the earlier start.
        samples.sort(Comparator.comparingLong(Sample::durationNanos)
                .reversed()
                .thenComparingLong(Sample::startNanos));
        List<Entry> slowest = new ArrayList<>(samples.size());
        for (Sample sample : samples) {
            Described described = sample.slot().described();
            slowest.add(new Entry(
                    sample.slot().eventType,
                    described.mod(),
                    described.listener(),
                    sample.thread(),
                    sample.startNanos() - originNanos,
                    sample.durationNanos()));
        }
        // Per-mod array indexes: 0 is the listener count, 1 the calls, 2 the total nanoseconds,
        // and 3 the largest slot maximum.
        Map<String, long[]> byMod = new LinkedHashMap<>();
        for (Slot slot : slots) {
            long calls = slot.calls.get();
            // Slots that never ran are skipped, so a mod whose listeners never fired gets no row.
            if (calls == 0) {
                continue;
            }
            long[] totals = byMod.computeIfAbsent(slot.described().mod(), key -> new long[4]);
            totals[0] += 1;
            totals[1] += calls;
            totals[2] += slot.total.get();
            totals[3] = Math.max(totals[3], slot.max.get());
        }
        List<ModTotal> mods = new ArrayList<>();
        byMod.forEach(
                (mod, totals) -> mods.add(new ModTotal(mod, (int) totals[0], totals[1], totals[2], totals[3])));
        // Highest total first, with ties broken by mod name. Past MOD_LIMIT only the first rows
        // are kept, copied out of the subList so the snapshot does not hold a view of the full
        // list.
        mods.sort(Comparator.comparingLong(ModTotal::totalNanos)
                .reversed()
                .thenComparing(ModTotal::mod));
        boolean truncated = mods.size() > MOD_LIMIT;
        List<ModTotal> bounded = truncated ? new ArrayList<>(mods.subList(0, MOD_LIMIT)) : mods;
        // wrappedListeners is the accepted registration count, including listeners that never ran.
        return new Snapshot(
                slotCount.get(),
                refusedSlots.get(),
                invocations.sum(),
                totalNanos.sum(),
                slowest,
                bounded,
                truncated);
    }

    /**
     * Converts nanoseconds to milliseconds rounded to microsecond precision: 1_234_567 ns rounds
     * to 1235 µs, which gives 1.235 ms.
     */
    static double millis(long nanos) {
        return Math.round(nanos / 1_000.0) / 1_000.0;
    }

    /**
     * LinkedHashMap keeps keys in insertion order, so the rendered report lists fields as written
     * here under schema version 1.
     */
    public static Map<String, Object> toReport(Snapshot snapshot) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("schemaVersion", 1);
        out.put("wrappedListeners", snapshot.wrappedListeners());
        out.put("refusedListeners", snapshot.refusedListeners());
        out.put("invocations", snapshot.invocations());
        out.put("totalMillis", millis(snapshot.totalNanos()));
        out.put(
                "note",
                "Durations are wall-clock time inside each listener, including time it waited; listeners"
                        + " registered after the wrap points are not covered.");
        List<Map<String, Object>> slowest = new ArrayList<>();
        for (Entry entry : snapshot.slowest()) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("event", entry.eventType());
            row.put("mod", entry.mod());
            row.put("listener", entry.listener());
            row.put("thread", entry.thread());
            row.put("startOffsetMillis", millis(entry.startOffsetNanos()));
            row.put("durationMillis", millis(entry.durationNanos()));
            slowest.add(row);
        }
        out.put("slowest", slowest);
        List<Map<String, Object>> mods = new ArrayList<>();
        for (ModTotal mod : snapshot.perMod()) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("mod", mod.mod());
            row.put("listeners", mod.listeners());
            row.put("invocations", mod.invocations());
            row.put("totalMillis", millis(mod.totalNanos()));
            row.put("maxMillis", millis(mod.maxNanos()));
            mods.add(row);
        }
        out.put("perMod", mods);
        out.put("perModTruncated", snapshot.modsTruncated());
        return out;
    }

    /** Renders the {@code count} slowest invocations as one multi-line log block. */
    public static String logBlock(Snapshot snapshot, int count) {
        StringBuilder text = new StringBuilder(512);
        // The header reports the smaller of count and the retained entries, so asking for 10 with
        // 3 retained prints "3 slowest listeners".
        text.append(String.format(
                Locale.ROOT,
                "Lifecycle listener ledger: %d listeners wrapped, %d invocations, %.1f ms total. "
                        + "%d slowest listeners:",
                snapshot.wrappedListeners(), snapshot.invocations(), snapshot.totalNanos() / 1_000_000.0,
                Math.min(count, snapshot.slowest().size())));
        int rank = 0;
        for (Entry entry : snapshot.slowest()) {
            // Stops after count entries; a count of zero prints only the header.
            if (rank >= count) {
                break;
            }
            rank++;
            // Rank is padded to 2 columns and duration to 10 columns with one decimal; the start
            // offset is rounded to whole milliseconds.
            text.append(String.format(
                    Locale.ROOT,
                    "%n  %2d. %10.1f ms  %s  %s  %s  [%s] at +%.0f ms",
                    rank,
                    entry.durationNanos() / 1_000_000.0,
                    entry.mod(),
                    entry.eventType(),
                    entry.listener(),
                    entry.thread(),
                    entry.startOffsetNanos() / 1_000_000.0));
        }
        return text.toString();
    }
}
