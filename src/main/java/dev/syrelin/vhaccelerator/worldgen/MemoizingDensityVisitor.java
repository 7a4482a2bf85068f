/*
 * Wraps a density-function mapping so each node, compared by identity rather than equals, is
 * mapped once per visitor, with later visits reusing the stored result and counting hits for a
 * caller to drain.
 */
package dev.syrelin.vhaccelerator.worldgen;

import java.util.IdentityHashMap;
import java.util.function.Function;

import net.minecraft.world.level.levelgen.DensityFunction;

public final class MemoizingDensityVisitor implements DensityFunction.Visitor {
    private final Function<DensityFunction, DensityFunction> delegate;
    private final IdentityHashMap<DensityFunction, DensityFunction> mappedByNode = new IdentityHashMap<>(64);
    private int memoHits;

    public MemoizingDensityVisitor(Function<DensityFunction, DensityFunction> delegate) {
        this.delegate = delegate;
    }

    @Override
    public DensityFunction apply(DensityFunction function) {
        // A null here means not yet mapped, because putMapped never stores null; a delegate that
        // returns null is therefore called again on every visit.
        DensityFunction mapped = this.getMapped(function);
        if (mapped == null) {
            mapped = this.delegate.apply(function);
            this.putMapped(function, mapped);
        }
        return mapped;
    }

    public DensityFunction getMapped(DensityFunction key) {
        DensityFunction cached = this.mappedByNode.get(key);
        if (cached != null) {
            this.memoHits++;
        }
        return cached;
    }

    public void putMapped(DensityFunction key, DensityFunction value) {
        if (value != null) {
            this.mappedByNode.put(key, value);
        }
    }

    /**
     * Returns the hits since the last drain and zeroes the count, so each call reports only its
     * own interval.
     */
    public int drainHits() {
        int hits = this.memoHits;
        this.memoHits = 0;
        return hits;
    }
}
