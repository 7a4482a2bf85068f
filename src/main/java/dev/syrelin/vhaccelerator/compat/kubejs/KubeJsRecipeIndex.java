package dev.syrelin.vhaccelerator.compat.kubejs;

import dev.latvian.mods.kubejs.recipe.RecipeJS;
import dev.latvian.mods.kubejs.recipe.filter.AndFilter;
import dev.latvian.mods.kubejs.recipe.filter.OrFilter;
import dev.latvian.mods.kubejs.recipe.filter.RecipeFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.IntPredicate;
import java.util.stream.IntStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class KubeJsRecipeIndex {

    private static final Logger LOGGER = LogManager.getLogger("VH Accelerator");

    /** Rebuilds allowed per lane before it is left to KubeJS's own scan. */
    private static final int MAX_BUILDS_PER_LANE = 5;
    /** Entry count from which the current check runs in parallel. */
    private static final int PARALLEL_CHECK_FROM = 8192;
    private static final int[] NONE = new int[0];
    /** Class name prefix of KubeJS's own recipe event consumers. */
    private static final String INTERNAL_CONSUMER = "dev.latvian.mods.kubejs.recipe.RecipeEventJS$$Lambda";

    private final List<RecipeJS> recipes;
    private final List<Lane<?>> lanes = new ArrayList<>();
    /** Set once the index fails; the event then falls back to the scan. */
    private boolean broken;
    /** Filter calls answered from the tables. */
    private int indexed;
    /** Filter calls left to KubeJS's own scan. */
    private int scanned;

    public KubeJsRecipeIndex(List<RecipeJS> recipes, List<? extends Source<?>> sources) {
        this.recipes = recipes;
        for (Source<?> source : sources) {
            lanes.add(new Lane<>(source));
        }
    }

    public static KubeJsRecipeIndex forEvent(List<RecipeJS> recipes) {
        return new KubeJsRecipeIndex(recipes, List.of(
                new KubeJsRecipeIdSource(),
                new KubeJsRecipeOutputSource()));
    }

    /** Whether {@code consumer} is one of KubeJS's own recipe event consumers rather than a script callback. */
    public static boolean isInternalConsumer(Object consumer) {
        return consumer != null && consumer.getClass().getName().startsWith(INTERNAL_CONSUMER);
    }

    /** Filter calls answered straight from the tables. */
    public int indexedCalls() { return indexed; }

    /** Filter calls left to KubeJS's own scan. */
    public int scannedCalls() { return scanned; }

    /**
     * Passes each recipe matching {@code filter} to {@code consumer}, in list order, using the
     * tables to narrow the candidates.
     *
     * @return {@code true} if answered from the index
     */
    public boolean forEach(RecipeFilter filter, Consumer<RecipeJS> consumer, boolean consumerIsInternal) {
        // A false return leaves the call to KubeJS's own scan; script callbacks always go there.
        if (broken || !consumerIsInternal) {
            return false;
        }

        int[] candidates;
        try {
            candidates = plan(filter, 0);
        } catch (RuntimeException e) {
            // The index only speeds things up; after a failure the scan takes over.
            broken = true;
            LOGGER.warn("KubeJS recipe index disabled for this event after an unexpected error", e);
            return false;
        }
        if (candidates == null) {
            scanned++;
            logProgress();
            return false;
        }

        // Candidates are ascending ordinals, so list order holds. Each one is retested because a
        // table may over-include, through unknown entries or one part of an AND.
        for (int i : candidates) {
            RecipeJS recipe = recipes.get(i);
            if (filter.test(recipe)) {
                consumer.accept(recipe);
            }
        }
        indexed++;
        logProgress();
        return true;
    }

    /** Logs how the filter calls were answered, on the first and every hundredth call. */
    private void logProgress() {
        int total = indexed + scanned;
        if (total == 1 || total % 100 == 0) {
            LOGGER.info("KubeJS recipe index: {} filter calls so far, {} answered from the tables, {} left to the scan",
                    total, indexed, scanned);
        }
    }

    /**
     * The candidate recipe ordinals for {@code filter}, or {@code null} when nothing here can shortcut it.
     * Each candidate is still tested against the filter.
     */
    int[] plan(Object filter, int depth) {
        // The depth cap ends recursion through deeply nested or self-containing filters by falling
        // back to the scan.
        if (depth > 16 || filter == null) {
            return null;
        }

        for (Lane<?> lane : lanes) {
            int[] leaf = leaf(lane, filter);
            if (leaf != null) {
                return leaf;
            }
        }

        // Every AND match is in each part's candidates, so the smallest plannable part is enough.
        // Parts that can't be planned are skipped, and if none can, the result is null.
        if (filter.getClass() == AndFilter.class) {
            int[] best = null;
            for (Object part : ((AndFilter) filter).list) {
                int[] candidates = plan(part, depth + 1);
                if (candidates != null && (best == null || candidates.length < best.length)) {
                    best = candidates;
                }
            }
            return best;
        }

        // Every OR part must be plannable, since one unplannable part could match any recipe. An
        // empty list gives no candidates.
        if (filter.getClass() == OrFilter.class) {
            int[] all = NONE;
            for (Object part : ((OrFilter) filter).list) {
                int[] candidates = plan(part, depth + 1);
                if (candidates == null) {
                    return null;
                }
                all = union(all, candidates);
            }
            return all;
        }

        return null;
    }

    private <K> int[] leaf(Lane<K> lane, Object filter) {
        if (!(filter instanceof RecipeFilter f)) {
            return null;
        }
        K key = lane.source.keyOf(f);
        // The key is read first, so filters that no lane handles never cause a rebuild.
        if (key == null || !lane.refresh(recipes)) {
            return null;
        }
        return lane.ordinals(key);
    }

    /** Runs the check in parallel from {@code PARALLEL_CHECK_FROM} entries on. */
    static boolean allMatch(int count, IntPredicate p) {
        // With 8192 or more entries, p runs on several threads, so it must not write shared state.
        return count < PARALLEL_CHECK_FROM
                ? IntStream.range(0, count).allMatch(p)
                : IntStream.range(0, count).parallel().allMatch(p);
    }

    /** Merges two sorted ordinal arrays, keeping values present in both once. */
    static int[] union(int[] a, int[] b) {
        // Inputs must be ascending without repeats. An empty side returns the other array itself,
        // so results must not be modified. Example: {1,3,5} and {3,4} give {1,3,4,5}.
        if (a.length == 0) {
            return b;
        }
        if (b.length == 0) {
            return a;
        }
        int[] out = new int[a.length + b.length];
        int n = 0;
        int i = 0;
        int j = 0;
        while (i < a.length || j < b.length) {
            int next;
            if (j < b.length && (i >= a.length || a[i] >= b[j])) {
                // Equal heads are emitted once and both sides advance.
                if (i < a.length && b[j] >= a[i]) {
                    next = a[i++];
                    j++;
                } else {
                    next = b[j++];
                }
            } else {
                next = a[i++];
            }
            out[n++] = next;
        }
        // Trimmed when repeats were dropped: in the example, 5 slots become 4.
        return n == out.length ? out : Arrays.copyOf(out, n);
    }

    /** One indexed table, rebuilt by {@link #refresh} whenever its source reports a change. */
    private static final class Lane<K> {

        final Source<K> source;
        @SuppressWarnings("unchecked")
        Map<K, int[]> byKey = (Map<K, int[]>) (Map<?, ?>) Map.of();
        int[] unknown = NONE;
        boolean built;
        boolean disabled;
        int builds;

        Lane(Source<K> source) {
            this.source = source;
        }

        /**
         * Returns false when the lane is disabled, or when it has already built 5 times and the
         * source reports a change again. Disabling lasts for the rest of this index.
         */
        boolean refresh(List<RecipeJS> recipes) {
            if (disabled) {
                return false;
            }
            if (built && source.isCurrent(recipes)) {
                return true;
            }
            if (builds >= MAX_BUILDS_PER_LANE) {
                disabled = true;
                LOGGER.info("KubeJS recipe index: the {} table kept changing; using KubeJS's own scan from now on",
                        source.name());
                return false;
            }

            long start = System.nanoTime();
            Map<K, IntList> build = new HashMap<>();
            IntList unknown = new IntList();
            source.snapshot(recipes, new Sink<K>() {
                @Override
                public void put(int ordinal, K key) {
                    // Sources pass ordinals in ascending order, so each list stays sorted for
                    // union, and a key put twice for one recipe is folded.
                    build.computeIfAbsent(key, k -> new IntList()).add(ordinal);
                }

                @Override
                public void unknown(int ordinal) {
                    unknown.add(ordinal);
                }
            });

            Map<K, int[]> frozen = new HashMap<>(build.size() * 2);
            build.forEach((k, v) -> frozen.put(k, v.toArray()));
            this.byKey = frozen;
            this.unknown = unknown.toArray();
            built = true;
            builds++;
            LOGGER.info("KubeJS recipe index: built the {} table ({} recipes, {} keys, {} unclassified) in {} ms",
                    source.name(), recipes.size(), frozen.size(), this.unknown.length,
                    (System.nanoTime() - start) / 1_000_000L);
            return true;
        }

        int[] ordinals(K key) {
            int[] direct = byKey.get(key);
            if (direct == null) {
                direct = NONE;
            }
            // Recipes whose key could not be read are added to the result for every key.
            return unknown.length == 0 ? direct : union(direct, unknown);
        }
    }

    /** Folds consecutive duplicates, so a recipe added twice under one key is listed once. */
    private static final class IntList {
        /**
         * Only the last value is checked, so duplicates fold only when values arrive in
         * nondecreasing order.
         */
        int[] data = new int[2];
        int size;

        void add(int value) {
            if (size > 0 && data[size - 1] == value) {
                return;
            }
            if (size == data.length) {
                data = Arrays.copyOf(data, size * 2);
            }
            data[size++] = value;
        }

        int[] toArray() {
            return Arrays.copyOf(data, size);
        }
    }

    /**
     * Ordinals must arrive in ascending order. Put may repeat for one ordinal, under the same key
     * or other keys.
     */
    public interface Sink<K> {
        void put(int ordinal, K key);

        void unknown(int ordinal);
    }

    /**
     * keyOf gives null for filters it can't key. isCurrent must be true only if the last snapshot
     * still matches the list.
     */
    public interface Source<K> {
        String name();

        K keyOf(RecipeFilter filter);

        void snapshot(List<RecipeJS> recipes, Sink<K> sink);

        boolean isCurrent(List<RecipeJS> recipes);
    }
}
