package dev.syrelin.vhaccelerator.registry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * An immutable, order-preserving index over one registry event's object holder
 * handlers. Handlers whose registry key is known only need to run for events of
 * that registry, so unrelated handlers are pure pass-throughs. The index
 * buckets handlers by the registry key they can act on so dispatch visits only
 * those plus the handlers that must always run, while preserving the original
 * relative order exactly.
 *
 * <p>Handlers the classifier marks {@link #UNSETTLED} are visited for every
 * event, like {@link #ALWAYS} handlers, and are counted so the caller can
 * rebuild the index on the next dispatch.
 */
public final class HolderDispatchIndex<H> {
    /** This handler must always run (default, the safe answer). */
    public static final Object ALWAYS = new Object();

    /**
     * This handler's relevance cannot be settled for the whole collection this
     * pass (it may change later). It is visited for every event.
     */
    public static final Object UNSETTLED = new Object();

    @FunctionalInterface
    public interface Classifier<H> {
        /**
         * Return {@link HolderDispatchIndex#ALWAYS} (visit always), a registry key
         * such as a {@code ResourceLocation} (a settled key), or
         * {@link HolderDispatchIndex#UNSETTLED} (visit always, rebuild later).
         */
        Object classify(H handler);
    }

    /** Handlers in original relative order (source of truth). */
    private final Object[] ordered;
    /** Registry key to positions in {@link #ordered}, each bucket ascending. */
    private final Map<Object, int[]> buckets;
    /** Positions that must always be visited (ALWAYS + UNSETTLED), ascending. */
    private final int[] dynamic;
    /**
     * Number of UNSETTLED handlers. A non-zero value makes HolderDispatch rebuild on the next
     * dispatch.
     */
    private final int unsettled;

    private HolderDispatchIndex(Object[] ordered, Map<Object, int[]> buckets, int[] dynamic, int unsettled) {
        this.ordered = ordered;
        this.buckets = buckets;
        this.dynamic = dynamic;
        this.unsettled = unsettled;
    }

    /**
     * Keys are grouped by equals and hashCode. Example: handlers A(k1), B(ALWAYS), C(k1), D(k2)
     * give buckets k1=[0,2], k2=[3] and dynamic=[1]; visiting k1 yields A, B, C in that order.
     */
    public static <H> HolderDispatchIndex<H> build(Iterable<? extends H> handlers, Classifier<? super H> classifier) {
        // Snapshot order and classify from that stable snapshot so a mutable
        // source's iteration order and classification are consistent.
        List<Object> list = new ArrayList<>();
        for (H handler : handlers) {
            list.add(handler);
        }
        int size = list.size();
        Object[] ordered = list.toArray();
        Map<Object, int[]> counts = new HashMap<>();
        int[] keyOf = new int[size];   // index into keys, for settled-key handlers
        List<Object> keys = new ArrayList<>();
        int[] kinds = new int[size];   // 0 settled-key, 1 always, 2 unsettled
        int dynamicCount = 0;
        int unsettled = 0;
        for (int i = 0; i < size; i++) {
            Object kind;
            try {
                H handler = (H) ordered[i];
                // A throwing classifier makes that handler ALWAYS. Errors other than
                // RuntimeException propagate and abort the build.
                kind = classifier.classify(handler);
            } catch (RuntimeException failure) {
                kind = ALWAYS;
            }
            // A null answer is treated like ALWAYS.
            if (kind == null || kind == ALWAYS) {
                kinds[i] = 1;
                dynamicCount++;
            } else if (kind == UNSETTLED) {
                kinds[i] = 2;
                dynamicCount++;
                unsettled++;
            } else {
                // The first sighting of a key gives it its position in keys. slot[1] counts that
                // key's handlers, so each bucket array is sized exactly.
                int[] slot = counts.get(kind);
                if (slot == null) {
                    slot = new int[] {keys.size(), 0};
                    counts.put(kind, slot);
                    keys.add(kind);
                }
                slot[1]++;
                keyOf[i] = slot[0];
            }
        }
        int[][] byKey = new int[keys.size()][];
        for (int k = 0; k < byKey.length; k++) {
            byKey[k] = new int[counts.get(keys.get(k))[1]];
        }
        int[] fill = new int[byKey.length];
        int[] dynamic = new int[dynamicCount];
        int d = 0;
        // This second pass runs in ascending i, so every bucket and dynamic fill in ascending
        // order, which visit relies on.
        for (int i = 0; i < size; i++) {
            if (kinds[i] == 0) {
                byKey[keyOf[i]][fill[keyOf[i]]++] = i;
            } else {
                dynamic[d++] = i;
            }
        }
        // A capacity of twice the key count keeps the map under the default load factor.
        Map<Object, int[]> buckets = new HashMap<>(Math.max(16, keys.size() * 2));
        for (int k = 0; k < byKey.length; k++) {
            buckets.put(keys.get(k), byKey[k]);
        }
        return new HolderDispatchIndex<>(ordered, buckets, dynamic, unsettled);
    }

    public int size() {
        return ordered.length;
    }

    public int dynamicCount() {
        return dynamic.length;
    }

    public int unsettledCount() {
        return unsettled;
    }

    public int bucketCount() {
        return buckets.size();
    }

    /** Handlers that would be visited for the given registry key this pass. */
    public int visitCount(Object key) {
        int[] bucket = buckets.get(key);
        return dynamic.length + (bucket == null ? 0 : bucket.length);
    }

    /**
     * Visits, in original relative order, every handler that must run for
     * {@code key}: the provably-matching ones plus every dynamic or unknown one.
     * Exceptions from individual handlers propagate exactly as in a plain loop;
     * no handler is skipped, swallowed or reordered relative to the others.
     */
    public void visit(Object key, Consumer<? super H> body) {
        int[] bucket = buckets.get(key);
        int[] dyn = dynamic;
        // A key with no bucket, including keys of other registries, visits only the dynamic
        // handlers.
        if (bucket == null) {
            for (int index : dyn) {
                body.accept((H) ordered[index]);
            }
            return;
        }
        if (dyn.length == 0) {
            for (int index : bucket) {
                body.accept((H) ordered[index]);
            }
            return;
        }
        // Ascending merge of two already-ascending streams restores exact order.
        int a = 0;
        int b = 0;
        while (a < dyn.length && b < bucket.length) {
            // Each position is in exactly one of the two arrays, so the else branch never sees a
            // tie.
            if (dyn[a] < bucket[b]) {
                body.accept((H) ordered[dyn[a++]]);
            } else {
                body.accept((H) ordered[bucket[b++]]);
            }
        }
        while (a < dyn.length) {
            body.accept((H) ordered[dyn[a++]]);
        }
        while (b < bucket.length) {
            body.accept((H) ordered[bucket[b++]]);
        }
    }
}
