/*
 * Turns a freshly computed loot distribution into a VaultLootCdfDistribution, preferring the
 * compact array. It falls back to wrapping the original map when compaction returns null or
 * throws. Each resolution updates process-wide atomic counters and the total compute time, which
 * statistics reports, and the first six resolutions are logged.
 */
package dev.syrelin.vhaccelerator.compat.vaulthunters;

import it.unimi.dsi.fastutil.longs.Long2DoubleMap;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Resolves a computed loot distribution map into a compact array where
 * possible, keeping the map otherwise, and records resolution statistics.
 */
public final class VaultLootCdfLazy {
    private static final Logger LOGGER = LogManager.getLogger("VH Accelerator");
    /**
     * Only resolutions numbered up to this are logged at info level.
     */
    private static final int LOGGED_RESOLUTIONS = 6;
    private static final AtomicInteger RESOLVED = new AtomicInteger();
    private static final AtomicInteger COMPACTED = new AtomicInteger();
    private static final AtomicInteger KEPT_MAP = new AtomicInteger();
    private static final AtomicLong COMPUTE_NANOS = new AtomicLong();
    /** Shared lock for callers computing distributions. */
    public static final Object COMPUTE_LOCK = new Object();

    private VaultLootCdfLazy() {
    }

    public static VaultLootCdfDistribution resolve(Long2DoubleMap computed, int samples, int parts,
            int packBits, long computeNanos) {
        // A null map yields null and leaves every counter untouched.
        if (computed == null) {
            return null;
        }

        VaultLootCdfDistribution distribution = null;
        try {
            // Failures during compaction, including running out of memory for the array, are
            // logged and treated like a null result, so the computed map is kept.
            distribution = VaultLootCdfCompact.tryCompact(computed, samples, parts, packBits);
        } catch (RuntimeException | LinkageError | OutOfMemoryError failure) {
            LOGGER.warn("Vault loot CDF compaction failed for {} rolls; keeping the computed map", samples, failure);
        }
        if (distribution == null) {
            distribution = new MapBacked(computed);
            KEPT_MAP.incrementAndGet();
        } else {
            COMPACTED.incrementAndGet();
        }

        COMPUTE_NANOS.addAndGet(computeNanos);
        // Ordinals start at 1, so only the first LOGGED_RESOLUTIONS resolutions across all threads
        // are logged.
        int ordinal = RESOLVED.incrementAndGet();
        if (ordinal <= LOGGED_RESOLUTIONS) {
            LOGGER.info("Vault loot distribution computed on first use: {} rolls, {} outcomes, {}, {} ms on {}",
                    samples, computed.size(), distribution.compact() ? "compact array" : "kept the computed map",
                    computeNanos / 1_000_000L, Thread.currentThread().getName());
        }
        return distribution;
    }

    /** resolved, compacted, kept-map, compute nanos. */
    public static long[] statistics() {
        // Each counter is read separately, so a concurrent resolve can leave the four values out
        // of step with each other.
        return new long[]{RESOLVED.get(), COMPACTED.get(), KEPT_MAP.get(), COMPUTE_NANOS.get()};
    }

    /**
     * The record's map accessor fulfils the interface's map(), returning the computed map itself.
     */
    private record MapBacked(Long2DoubleMap map) implements VaultLootCdfDistribution {
        @Override
        public double get(long key) {
            return map.get(key);
        }

        @Override
        public boolean compact() {
            return false;
        }
    }
}
