package dev.syrelin.vhaccelerator.compat.vaulthunters;

import it.unimi.dsi.fastutil.longs.Long2DoubleMap;

/** A resolved loot distribution keyed by packed roll outcomes. */
public interface VaultLootCdfDistribution {
    double get(long key);

    /**
     * A read-only map view of the distribution. Compact callers should prefer
     * {@link #get(long)}.
     */
    Long2DoubleMap map();

    /**
     * True only when get() reads a compact array rather than the computed map.
     */
    boolean compact();
}
