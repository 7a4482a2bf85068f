/*
 * Reusable lazy value per block position. update stores new coordinates and clears the cached
 * result; the first get afterwards writes them into the shared MutableBlockPos and applies the
 * getter once. Later gets return the same value until the next update.
 */
package dev.syrelin.vhaccelerator.backport.modernfix.worldgen;

import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;

/**
 * A reusable stand-in for a memoized per-block supplier: {@link #update} moves it to a new
 * position, and the first {@link #get} there evaluates the getter once.
 */
public final class PositionMemoizedSupplier<T> implements Supplier<T> {
    private final Function<BlockPos, T> getter;
    /** Shared with the owner, which also writes it; it is set again on every evaluation. */
    private final BlockPos.MutableBlockPos pos;
    private int x;
    private int y;
    private int z;
    private boolean computed;
    private T value;

    public PositionMemoizedSupplier(Function<BlockPos, T> getter, BlockPos.MutableBlockPos pos) {
        this.getter = getter;
        this.pos = pos;
    }

    public void update(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.computed = false;
        this.value = null;
    }

    @Override
    public T get() {
        // The computed flag, not a null check, marks evaluation, so a getter that returns null
        // still runs only once per position.
        if (!computed) {
            value = getter.apply(pos.m_122178_(x, y, z));
            computed = true;
        }
        return value;
    }
}
