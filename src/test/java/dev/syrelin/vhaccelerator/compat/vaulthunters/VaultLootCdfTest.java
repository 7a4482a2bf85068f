/*
 * Checks that VaultLootCdfOptimizer.compute and the compact form built by VaultLootCdfLazy.resolve
 * give back Vault's own CDF map bit for bit, and that maps the compact form cannot hold exactly
 * are left as they are. Each case builds a Vault CDF through the cdf helper and takes its getMap
 * as the reference. The optimized map is then checked against it entry by entry and for iteration
 * order. The compact distribution is checked for its keys, its values, and its answers for keys
 * that are absent.
 */
package dev.syrelin.vhaccelerator.compat.vaulthunters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import iskallia.vault.core.world.loot.generator.TieredLootTableGenerator.CDF;
import iskallia.vault.core.world.loot.generator.TieredLootTableGenerator.CDFKey;

import it.unimi.dsi.fastutil.longs.Long2DoubleMap;
import it.unimi.dsi.fastutil.longs.Long2DoubleOpenHashMap;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The distributions the hash-pinned CDF groups would install, against Vault's own CDF methods. */
class VaultLootCdfTest {
    /**
     * Weights run 1, 2, ..., parts, so no weight is zero; for example, three parts give {1, 2, 3}.
     */
    private static CDF cdf(int samples, int parts) {
        double[] weights = new double[parts];
        for (int i = 0; i < parts; i++) weights[i] = i + 1;
        return new CDF(new CDFKey(samples, weights));
    }

    /**
     * Comparing raw long bits makes the check exact, so a difference in the sign of zero or in the
     * encoding of NaN still fails.
     */
    private static void assertSameBits(double expected, double actual) {
        assertEquals(Double.doubleToRawLongBits(expected), Double.doubleToRawLongBits(actual));
    }

    @Test
    void theOptimizedComputeAndTheCompactArrayGiveVaultsDistributionBitForBit() {
        for (int[] shape : new int[][] {{12, 3}, {7, 2}, {6, 5}, {3, 8}}) {
            CDF cdf = cdf(shape[0], shape[1]);
            Long2DoubleMap original = cdf.getMap();
            Long2DoubleMap optimized = VaultLootCdfOptimizer.compute(shape[0], shape[1],
                    cdf::getHeuristic, cdf::pack, cdf::unpack, cdf::getProbability);
            assertEquals(original.size(), optimized.size());
            // Starting at positive infinity lets the first entry pass, after which the heuristic
            // may never rise from one entry to the next.
            double previous = Double.POSITIVE_INFINITY;
            for (Long2DoubleMap.Entry entry : optimized.long2DoubleEntrySet()) {
                assertSameBits(original.get(entry.getLongKey()), entry.getDoubleValue());
                double heuristic = cdf.getHeuristic(cdf.unpack(entry.getLongKey()));
                assertTrue(heuristic <= previous);
                previous = heuristic;
            }

            // The fourth argument is 64 divided by the part count, for example 21 for three parts
            // and 8 for eight parts.
            VaultLootCdfDistribution compact = VaultLootCdfLazy.resolve(original, shape[0], shape[1], 64 / shape[1], 0L);
            assertTrue(compact.compact());
            Set<Long> seen = new HashSet<>();
            for (Long2DoubleMap.Entry entry : compact.map().long2DoubleEntrySet()) {
                // A false result from add would mean the compact map's entry set returned the same
                // key twice.
                assertTrue(seen.add(entry.getLongKey()));
                assertSameBits(original.get(entry.getLongKey()), entry.getDoubleValue());
                assertSameBits(original.get(entry.getLongKey()), compact.get(entry.getLongKey()));
            }
            // Together with the per-key value checks, this shows the compact map holds exactly
            // Vault's keys, with none missing and none extra.
            assertEquals(original.keySet(), seen);
            // Putting samples + 1 in the first part, for example 13 for shape {12, 3}, packs a key
            // that Vault's map never holds.
            int[] tooMany = new int[shape[1]];
            tooMany[0] = shape[0] + 1;
            for (long absent : new long[] {cdf.pack(tooMany), -1L, Long.MAX_VALUE}) {
                // For each absent key, including -1 and Long.MAX_VALUE, get must return the
                // original map's default value and the map must not report the key as present.
                assertSameBits(original.get(absent), compact.get(absent));
                assertFalse(compact.map().containsKey(absent));
            }
        }
    }

    @Test
    void mapsTheArrayCannotHoldExactlyAreKept() {
        CDF cdf = cdf(10, 3);
        Long2DoubleMap original = cdf.getMap();
        // With 20 as the fourth argument for ten samples and three parts, resolve does not compact
        // and hands back the very same map instance.
        VaultLootCdfDistribution kept = VaultLootCdfLazy.resolve(original, 10, 3, 20, 0L);
        assertFalse(kept.compact());
        assertSame(original, kept.map());
        assertSameBits(original.get(cdf.pack(new int[] {2, 3, 5})), kept.get(cdf.pack(new int[] {2, 3, 5})));

        // With the key {10, 0, 0} removed, an otherwise valid map is refused, so tryCompact needs
        // every key to be present.
        Long2DoubleMap missing = new Long2DoubleOpenHashMap(original);
        missing.remove(cdf.pack(new int[] {10, 0, 0}));
        assertNull(VaultLootCdfCompact.tryCompact(missing, 10, 3, 21));
        Long2DoubleMap foreign = new Long2DoubleOpenHashMap(missing);
        // A key with 11 in its first part exceeds the ten samples, and its presence alone makes
        // tryCompact refuse the map.
        foreign.put(cdf.pack(new int[] {11, 0, 0}), 0.5);
        assertNull(VaultLootCdfCompact.tryCompact(foreign, 10, 3, 21));
        Long2DoubleMap otherDefault = new Long2DoubleOpenHashMap(original);
        otherDefault.defaultReturnValue(-1.0);
        // A default other than zero carries over, so an absent key such as -1 reads back -1.0 from
        // the compact form.
        assertEquals(-1.0, VaultLootCdfCompact.tryCompact(otherDefault, 10, 3, 21).get(-1L));
        // The loop above used at most 12 samples and 8 parts; here supports rejects 256 samples
        // with 2 parts, 9 parts, and 255 samples with 8 parts.
        assertFalse(VaultLootCdfOptimizer.supports(256, 2));
        assertFalse(VaultLootCdfOptimizer.supports(10, 9));
        assertFalse(VaultLootCdfOptimizer.supports(255, 8));
    }
}
