/*
 * Precomputes a loot distribution keyed by packed outcome. It walks every weak composition of the
 * rolls across the fields with next, which rewrites one shared int array in place, packs each
 * composition into a long key, and scores the decoded outcome with the heuristic and probability
 * functions. The scores sit in three parallel arrays indexed by enumeration step. An index
 * permutation is then sorted, and the entries are inserted in that order into a linked map whose
 * iteration follows insertion. compute relies on the bounds that supports checks, because it sizes
 * every array from the composition count.
 */
package dev.syrelin.vhaccelerator.compat.vaulthunters;

import it.unimi.dsi.fastutil.ints.IntArrays;
import it.unimi.dsi.fastutil.longs.Long2DoubleLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2DoubleMap;

import java.util.function.LongFunction;
import java.util.function.ToDoubleFunction;
import java.util.function.ToLongFunction;

/**
 * Builds the loot distribution in one presized, non-recursive pass: every weak composition of
 * {@code samples} rolls into {@code parts} fields maps, by its packed key, to Vault's own
 * probability for it, so the values are bit-for-bit those of the original. The map iterates from
 * the highest heuristic (most likely) outcome down, so a sampler walking it stops early.
 * This class must not reference client code: it is reached from a common group.
 */
public final class VaultLootCdfOptimizer {
    private VaultLootCdfOptimizer() {
    }

    /**
     * The shapes within the compact bounds, where every field fits its packed width; other tables
     * keep Vault's own compute.
     */
    public static boolean supports(int samples, int parts) {
        // Short-circuit evaluation means the count is computed only once parts and samples are in
        // range, and capping it keeps the later int cast and the array sizes bounded.
        return parts >= VaultLootCdfCompact.MIN_PARTS && parts <= VaultLootCdfCompact.MAX_PARTS
                && samples >= 0 && samples <= VaultLootCdfCompact.MAX_SAMPLES
                && VaultLootCdfCompact.count(samples, parts) <= VaultLootCdfCompact.MAX_ENTRIES;
    }

    public static Long2DoubleMap compute(int samples, int parts, ToDoubleFunction<int[]> heuristic,
            ToLongFunction<int[]> pack, LongFunction<int[]> unpack, ToDoubleFunction<int[]> probability) {
        // next must yield exactly this many compositions, or the writes into keys would run past
        // the end.
        int count = (int) VaultLootCdfCompact.count(samples, parts);
        long[] keys = new long[count];
        double[] heuristics = new double[count];
        double[] probabilities = new double[count];
        int[] fields = new int[parts];
        // The last field holds the rolls the others leave, so the first composition is (0, ..., samples).
        fields[parts - 1] = samples;
        int index = 0;
        do {
            keys[index] = pack.applyAsLong(fields);
            // Each outcome is evaluated on its own array, decoded the way Vault decodes its keys.
            int[] outcome = unpack.apply(keys[index]);
            heuristics[index] = heuristic.applyAsDouble(outcome);
            probabilities[index] = probability.applyAsDouble(outcome);
            index++;
        } while (next(fields));

        int[] order = new int[count];
        for (int i = 0; i < count; i++) order[i] = i;
        // Descending heuristic, ties by key, so the order does not depend on the enumeration.
        IntArrays.quickSort(order, (a, b) -> {
            // The arguments are swapped to get descending order: heuristics of 0.5 and 0.2 put the
            // 0.5 entry first.
            int byHeuristic = Double.compare(heuristics[b], heuristics[a]);
            return byHeuristic != 0 ? byHeuristic : Long.compare(keys[a], keys[b]);
        });
        // The map is presized to the entry count, so the inserts below never rehash.
        Long2DoubleLinkedOpenHashMap distribution = new Long2DoubleLinkedOpenHashMap(count);
        for (int i : order) distribution.put(keys[i], probabilities[i]);
        return distribution;
    }

    /**
     * Steps to the next weak composition: the leading fields count like an odometer whose digits
     * may sum to at most the sample count, and the last field takes the rest. For 2 rolls in 3
     * fields: (0,0,2) (0,1,1) (0,2,0) (1,0,1) (1,1,0) (2,0,0).
     */
    private static boolean next(int[] fields) {
        int last = fields.length - 1;
        for (int i = last - 1; i >= 0; i--) {
            if (fields[last] > 0) {
                fields[i]++;
                fields[last]--;
                return true;
            }
            fields[last] += fields[i];
            fields[i] = 0;
        }
        return false;
    }
}
