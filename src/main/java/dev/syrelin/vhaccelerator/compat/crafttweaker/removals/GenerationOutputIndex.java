/*
 * Speeds up CraftTweaker remove-by-output over a TrackedRecipeMap by keeping, per map, entries
 * ranked in native iteration order and bucketed by a classifier value. Only entries in the
 * requested buckets or the null-classified bucket are tested. tryRemove creates a MapIndex per map
 * on first use and calls prepare before each step to absorb changes the map's observers reported.
 * It then walks candidates by increasing rank and falls back to a linear pass when the native
 * position is lost or the index becomes unusable. All use is tied to the creating thread, and
 * invalidate, fail and close detach the observers.
 */
package dev.syrelin.vhaccelerator.compat.crafttweaker.removals;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** Rebuildable removal index for one CraftTweaker apply generation on one thread. */
public final class GenerationOutputIndex {
    /**
     * One indexed entry; rank is its position in native order at the last rebuild, and item is the
     * classifier result, where null places it in the unknown bucket that every request also
     * checks.
     */
    private record Entry<K, V>(K id, V recipe, Object item, long rank) {}

    /**
     * One in-flight predicate call: cursor is set when an order change yields a native iterator
     * positioned just past id, and disowned when id could not be found; volatile so the observer's
     * writes are seen by tryRemove.
     */
    private static final class CallbackFrame<K> {
        final K id;
        volatile Iterator<K> cursor;
        volatile boolean disowned;

        CallbackFrame(K id) {
            this.id = id;
        }
    }

    private final class MapIndex<K, V> {
        final TrackedRecipeMap<K, V> map;
        final Function<V, Object> classifier;
        final Map<K, Entry<K, V>> entries = new HashMap<>();
        /**
         * Buckets are keyed by identity of the classifier value, and each bucket is keyed by rank
         * so higherEntry finds the next candidate after a cursor.
         */
        final IdentityHashMap<Object, NavigableMap<Long, Entry<K, V>>> items = new IdentityHashMap<>();
        final NavigableMap<Long, Entry<K, V>> unknown = new TreeMap<>();
        final NavigableMap<Long, Entry<K, V>> order = new TreeMap<>();
        /**
         * Keys reported as changed since the last prepare; prepare consumes and clears them.
         */
        final Set<K> dirty = new HashSet<>();
        final BiConsumer<K, Boolean> observer;
        final Runnable orderObserver;
        final List<CallbackFrame<K>> active = new ArrayList<>();
        boolean detached;
        /**
         * Starts true so the first prepare builds the whole index.
         */
        boolean orderDirty = true;
        /**
         * Set false during a rebuild if any native entry is not a plain HashMap$Node; tryRemove
         * then declines the removal.
         */
        boolean plainBins;

        @SuppressWarnings({"rawtypes", "unchecked"})
        MapIndex(TrackedRecipeMap<K, V> map, Function<V, Object> classifier) {
            this.map = map;
            this.classifier = classifier;
            // A structural change to a key that is still present invalidates the iteration order.
            this.observer = (key, structural) -> {
                dirty.add(key);
                if (structural && map.containsKey(key)) orderDirty = true;
            };
            // On an order change, re-locate each active frame's key in the native iteration.
            // Frames whose key cannot be found are disowned.
            this.orderObserver = () -> {
                synchronized (active) {
                    orderDirty = true;
                    for (CallbackFrame<K> frame : active) {
                        // Frames already holding a cursor or already disowned are skipped, so each
                        // frame is resolved at most once.
                        if (frame.cursor != null || frame.disowned) continue;
                        try {
                            // A fresh native iterator is advanced until it returns the frame's
                            // key, leaving it positioned on that entry so cursor.remove() removes
                            // it and further next() calls continue after it.
                            Iterator<K> cursor = map.nativeToken();
                            boolean found = false;
                            while (cursor.hasNext()) {
                                if (Objects.equals(cursor.next(), frame.id)) {
                                    found = true;
                                    break;
                                }
                            }
                            if (found) frame.cursor = cursor; else frame.disowned = true;
                        } catch (RuntimeException | LinkageError unavailable) {
                            frame.disowned = true;
                        }
                    }
                }
            };
            map.observe(observer);
            map.observeOrder(orderObserver);
        }

        CallbackFrame<K> enter(K id) {
            CallbackFrame<K> frame = new CallbackFrame<>(id);
            synchronized (active) {
                active.add(frame);
            }
            return frame;
        }

        void exit(CallbackFrame<K> frame) {
            synchronized (active) {
                active.remove(frame);
                // After detach the order observer stays registered while any frame is active, so a
                // predicate still running can get its cursor; the last exit removes it.
                if (detached && active.isEmpty()) map.unobserveOrder(orderObserver);
            }
        }

        void detach() {
            // The change observer goes at once, while order observation waits until no frames are
            // active.
            map.unobserve(observer);
            synchronized (active) {
                detached = true;
                if (active.isEmpty()) map.unobserveOrder(orderObserver);
            }
        }

        Object classify(V value) {
            classifications++;
            return classifier.apply(value);
        }

        NavigableMap<Long, Entry<K, V>> bucket(Object item) {
            // null items share the unknown bucket; computeIfAbsent means looking up an absent item
            // leaves an empty bucket behind.
            return item == null ? unknown : items.computeIfAbsent(item, ignored -> new TreeMap<>());
        }

        void unlink(Entry<K, V> entry) {
            order.remove(entry.rank);
            bucket(entry.item).remove(entry.rank);
            entries.remove(entry.id);
        }

        void link(Entry<K, V> entry) {
            entries.put(entry.id, entry);
            order.put(entry.rank, entry);
            bucket(entry.item).put(entry.rank, entry);
        }

        void prepare() {
            // A dirty key that is present but has no entry was newly added and needs a rank, so it
            // forces a full rebuild.
            if (!orderDirty) {
                for (K key : dirty) {
                    if (map.containsKey(key) && !entries.containsKey(key)) {
                        orderDirty = true;
                        break;
                    }
                }
            }
            if (orderDirty) {
                // The snapshot lets the rebuild reuse an old classification when the same recipe
                // object, by identity, is still under the key, so classify runs only for new or
                // replaced values.
                Map<K, Entry<K, V>> before = new HashMap<>(entries);
                entries.clear();
                items.clear();
                unknown.clear();
                order.clear();
                plainBins = true;
                // Ranks follow native entry order: entries A, B, C get 0, 1, 2, and a later
                // in-place replacement of B keeps rank 1 on the incremental path.
                long rank = 0;
                for (Map.Entry<K, V> nativeEntry : map.nativeEntries()) {
                    // Only plain HashMap nodes are indexed; any other node type falls back to the
                    // original linear removal.
                    if (!nativeEntry.getClass().getName().equals("java.util.HashMap$Node")) {
                        plainBins = false;
                    }
                    Entry<K, V> old = before.get(nativeEntry.getKey());
                    Object item = old != null && old.recipe == nativeEntry.getValue()
                            ? old.item : classify(nativeEntry.getValue());
                    link(new Entry<>(nativeEntry.getKey(), nativeEntry.getValue(), item, rank++));
                }
                orderDirty = false;
                orderRefreshes++;
            } else {
                // Incremental path: keys without an entry are skipped, removed keys are unlinked,
                // replaced values are relinked at the old rank with a fresh classification, and
                // identical values stay as they are.
                for (K key : dirty) {
                    Entry<K, V> old = entries.get(key);
                    if (old == null) continue;
                    boolean present = map.containsKey(key);
                    V recipe = map.get(key);
                    if (present && old.recipe == recipe) continue;
                    unlink(old);
                    if (present) {
                        link(new Entry<>(key, recipe, classify(recipe), old.rank));
                    }
                }
            }
            dirty.clear();
        }

        Entry<K, V> next(NavigableMap<Long, Entry<K, V>> values, long cursor) {
            if (values == null) return null;
            Map.Entry<Long, Entry<K, V>> result = values.higherEntry(cursor);
            return result == null ? null : result.getValue();
        }

        /**
         * Returns the lowest rank above cursor across the unknown bucket and the requested
         * buckets; with cursor 3, unknown next at 9 and the requested item next at 5, rank 5 wins.
         */
        Entry<K, V> nextCandidate(Object requested, long cursor) {
            Entry<K, V> best = next(unknown, cursor);
            // A RequestedKeys holds several items, each checked in its own bucket; with no keys
            // only the unknown bucket is searched.
            if (requested instanceof RequestedKeys many) {
                for (Object key : many.keys()) {
                    Entry<K, V> candidate = next(items.get(key), cursor);
                    if (candidate != null && (best == null || candidate.rank < best.rank)) {
                        best = candidate;
                    }
                }
            } else {
                Entry<K, V> exact = next(items.get(requested), cursor);
                if (exact != null && (best == null || exact.rank < best.rank)) best = exact;
            }
            return best;
        }

        /**
         * Iterates the live keys and tests each entry not yet passed; keys with no entry, such as
         * ones added since the last prepare, are always tested.
         */
        void originalRemainder(long cursor, Map<K, ?> byName, Predicate<V> original) {
            // Linear pass over the live key set, skipping entries already visited up to the cursor.
            Iterator<K> iterator = map.keySet().iterator();
            while (iterator.hasNext()) {
                K key = iterator.next();
                Entry<K, V> before = entries.get(key);
                if (before != null && before.rank <= cursor) continue;
                visits++;
                if (original.test(map.get(key))) {
                    byName.remove(key);
                    iterator.remove();
                }
            }
        }

        /**
         * Resumes the native iterator left by the order observer, testing every remaining entry
         * and reporting each removal to the map through nativeIteratorRemoved.
         */
        void nativeRemainder(Iterator<K> iterator, Map<K, ?> byName, Predicate<V> original) {
            while (iterator.hasNext()) {
                K key = iterator.next();
                visits++;
                if (original.test(map.get(key))) {
                    byName.remove(key);
                    iterator.remove();
                    map.nativeIteratorRemoved(key);
                }
            }
        }
    }

    /**
     * Captured at construction; usable, invalidate, fail and close all compare the calling thread
     * against it.
     */
    private final Thread owner = Thread.currentThread();
    private final IdentityHashMap<TrackedRecipeMap<?, ?>, MapIndex<?, ?>> maps = new IdentityHashMap<>();
    private boolean failed;
    private boolean closed;
    private long visits;
    private long classifications;
    private long orderRefreshes;

    @SuppressWarnings("unchecked")
    public <K, V> boolean tryRemove(Map<K, V> backing, Map<K, ?> byName, Predicate<V> original,
            Supplier<Object> requestedKey, Function<V, Object> stableOutputKey) {
        // Returning false tells the caller to run its original linear removal instead.
        if (!usable() || !OutputRemovalContext.indexAllowed() || requestedKey.get() == null
                || !(backing instanceof TrackedRecipeMap<?, ?> observed)
                || !observed.eligible() || observed.busy()) {
            return false;
        }
        TrackedRecipeMap<K, V> tracked = (TrackedRecipeMap<K, V>) observed;
        MapIndex<K, V> index = (MapIndex<K, V>) maps.get(tracked);
        if (index == null) {
            index = new MapIndex<>(tracked, stableOutputKey);
            maps.put(tracked, index);
        }
        index.prepare();
        // The first prepare builds the index, so non-plain bins make it decline before any
        // predicate runs.
        if (!index.plainBins) return false;
        long cursor = -1L;
        // Once the request key becomes null, continue over all remaining entries in order.
        boolean conservativeRemainder = false;
        while (true) {
            // Prepare runs again each round because the previous predicate or removal may have
            // changed the map.
            index.prepare();
            Object requested = requestedKey.get();
            if (requested == null) conservativeRemainder = true;
            Entry<K, V> entry = conservativeRemainder
                    ? index.next(index.order, cursor)
                    : index.nextCandidate(requested, cursor);
            if (entry == null) return true;
            cursor = entry.rank;
            // Taken before the predicate, so a non-match on the last ranked entry ends the walk
            // without consulting the token.
            boolean hadNext = index.order.higherKey(cursor) != null;
            // Token and structure count are captured before the predicate so changes it makes can
            // be detected afterwards.
            Iterator<K> nativeToken = tracked.nativeToken();
            long structure = tracked.structure();
            // Registering the frame lets an order change during the predicate hand this step a
            // native cursor.
            CallbackFrame<K> frame = index.enter(entry.id);
            try {
                visits++;
                boolean remove = original.test(entry.recipe);
                if (remove) {
                    byName.remove(entry.id);
                    checkToken(nativeToken);
                    if (tracked.structure() != structure) {
                        throw new ConcurrentModificationException();
                    }
                    // Without a cursor the key is removed through the map; with one it is removed
                    // through the native iterator, which is then reused for the remainder.
                    if (frame.cursor == null) {
                        tracked.remove(entry.id);
                    } else {
                        frame.cursor.remove();
                        tracked.nativeIteratorRemoved(entry.id);
                    }
                } else if (!hadNext) {
                    return true;
                } else {
                    // Report concurrent modification the way native iteration would.
                    checkToken(nativeToken);
                    if (tracked.structure() != structure) {
                        throw new ConcurrentModificationException();
                    }
                }
                // A cursor means the order changed during the predicate, so the remaining entries
                // are finished by native iteration from that point.
                if (frame.cursor != null) {
                    index.nativeRemainder(frame.cursor, byName, original);
                    return true;
                }
                // Fall back to a linear pass when the native position was lost or the index is no
                // longer valid for this map.
                if (frame.disowned || !usable()
                        || maps.get(tracked) != index
                        || !tracked.eligible() || requestedKey.get() == null) {
                    index.originalRemainder(cursor, byName, original);
                    return true;
                }
            } finally {
                // exit runs on every return and exception, so frames never outlive their step and
                // a pending detach can complete.
                index.exit(frame);
            }
        }
    }

    /**
     * Advances the iterator captured before the predicate; only NoSuchElementException is
     * swallowed, so any other exception from next() propagates to tryRemove's caller.
     */
    private static void checkToken(Iterator<?> token) {
        try {
            token.next();
        } catch (java.util.NoSuchElementException ignored) {
        }
    }

    public void invalidate() {
        // Calls from other threads do nothing; on the owner it detaches every MapIndex and forgets
        // it, so the next tryRemove rebuilds from scratch.
        if (Thread.currentThread() == owner) {
            maps.values().forEach(MapIndex::detach);
            maps.clear();
        }
    }

    /** Marks this generation as unusable for future conditional removals and detaches observers. */
    public void fail() {
        if (Thread.currentThread() == owner) {
            failed = true;
            invalidate();
        }
    }

    public void close() {
        // Unlike invalidate and fail, which ignore foreign threads, close throws.
        if (Thread.currentThread() != owner) throw new IllegalStateException("Generation closed on another thread");
        invalidate();
        closed = true;
    }

    public boolean usable() {
        return Thread.currentThread() == owner && !failed && !closed;
    }

    public long visits() {
        return visits;
    }

    public long classifications() {
        return classifications;
    }

    public long orderRefreshes() {
        return orderRefreshes;
    }
}
