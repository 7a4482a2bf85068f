package dev.syrelin.vhaccelerator.registry;

import java.util.Collection;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * Thread-safe lifecycle around a {@link HolderDispatchIndex}: one writer lock
 * guards rebuilds, the mutation hint and the counters, and the caller supplies
 * its own source lock so the index is always built under the same lock the
 * source collection's mutations run under. Rebuilds that keep invalidating are
 * budgeted; past the budget the engine turns itself off and every dispatch
 * reports "not optimised" so the caller runs the plain loop.
 */
public final class HolderDispatch<H> {
    private final HolderDispatchIndex.Classifier<? super H> classifier;
    private final int maxRebuilds;
    /**
     * Bumped without any lock. snapshot compares it only for equality, so int wrap-around still
     * registers as a change.
     */
    private final AtomicInteger mutations = new AtomicInteger();
    private HolderDispatchIndex<H> index;
    /**
     * Mutation count and source size at the last build; a difference in either forces a rebuild.
     */
    private int builtMutations;
    private int builtSize;
    private boolean rebuildNext;
    private boolean disabled;
    /**
     * Counts every build, including the first and any after release.
     */
    private int builds;

    private long events;
    private long visited;
    private long fullPassEquivalent;

    public HolderDispatch(HolderDispatchIndex.Classifier<? super H> classifier, int maxRebuilds) {
        this.classifier = Objects.requireNonNull(classifier);
        this.maxRebuilds = maxRebuilds;
    }

    /**
     * Called from registry mutation paths. Does not take the dispatch lock; an
     * atomic bump cannot block.
     */
    public void mutated() {
        mutations.incrementAndGet();
    }

    public synchronized boolean disabled() {
        return disabled;
    }

    /**
     * The next snapshot rebuilds without consulting the rebuild budget, because that check only
     * applies while an index exists.
     */
    public synchronized void release() {
        index = null;
        rebuildNext = false;
    }

    /**
     * Runs {@code body} for every relevant handler of one registry event.
     * Returns {@code false} when the index is off or unusable so the caller can
     * run the unmodified loop instead. {@code sourceLock} must be the lock the
     * source collection's mutations run under; the index is built while holding
     * it, so an index is always complete for some locked state. Handlers run
     * outside every dispatch lock, and the counters are updated afterwards so a
     * slow body never serialises concurrent events. Composed from
     * {@link #prepare}, the loop, and {@link #record}.
     */
    public boolean dispatch(Collection<H> source, Object sourceLock, Object key, Consumer<? super H> body) {
        HolderDispatchIndex<H> snapshot = prepare(source, sourceLock);
        if (snapshot == null) {
            return false;
        }
        // If body throws, the counters and the rebuild hint for this event are left unchanged.
        snapshot.visit(key, body);
        record(snapshot, key);
        return true;
    }

    /**
     * Builds (under {@code sourceLock}) or returns the cached index for a
     * prepared dispatch, or {@code null} when the engine is off or unusable.
     * Pair with {@link #record} only for dispatches that actually consume it.
     */
    public HolderDispatchIndex<H> prepare(Collection<H> source, Object sourceLock) {
        // Lock order is the source lock, then this. Nothing here takes the source lock while
        // holding this, so the order is never inverted.
        synchronized (sourceLock) {
            return snapshot(source);
        }
    }

    /** Updates the counters for an already prepared dispatch. */
    public void record(HolderDispatchIndex<H> snapshot, Object key) {
        synchronized (this) {
            events++;
            visited += snapshot.visitCount(key);
            fullPassEquivalent += snapshot.size();
            // Unsettled handlers may settle later, so force a fresh classification on the next
            // dispatch.
            if (snapshot.unsettledCount() > 0) {
                rebuildNext = true;
            }
        }
    }

    private synchronized HolderDispatchIndex<H> snapshot(Collection<H> source) {
        if (disabled) {
            return null;
        }
        try {
            int mutationCount = mutations.get();
            int size = source.size();
            if (index == null || rebuildNext || mutationCount != builtMutations || size != builtSize) {
                // With maxRebuilds 8, the first build makes builds 1 and eight rebuilds take it to
                // 9. The next rebuild that is needed sees 9 > 8 and switches off.
                if (index != null && builds > maxRebuilds) {
                    // The index thrashes on this collection (mutation storm or an
                    // unsettled registry). Give up and let every caller fall back.
                    disabled = true;
                    index = null;
                    return null;
                }
                index = HolderDispatchIndex.build(source, classifier);
                builds++;
                builtMutations = mutationCount;
                builtSize = size;
                rebuildNext = false;
            }
            return index;
        } catch (RuntimeException | LinkageError failure) {
            // A failing source or classifier disables the engine for good; no method clears
            // disabled.
            disabled = true;
            index = null;
            return null;
        }
    }

    public synchronized Summary summary() {
        return new Summary(disabled, builds, events, visited, fullPassEquivalent,
                index == null ? 0 : index.size(),
                index == null ? 0 : index.dynamicCount(),
                index == null ? 0 : index.bucketCount());
    }

    public record Summary(boolean disabled, int builds, long events, long visited,
            long fullPassEquivalent, int handlers, int alwaysVisited, int buckets) { }
}
