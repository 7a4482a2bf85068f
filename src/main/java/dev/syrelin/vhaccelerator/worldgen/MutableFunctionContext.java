/*
 * A density function context whose answers are fixed block coordinates, moved with set between
 * samples.
 */
package dev.syrelin.vhaccelerator.worldgen;

import net.minecraft.world.level.levelgen.DensityFunction;

/** A single-point density context whose coordinates can be moved, so one instance serves many samples. */
public final class MutableFunctionContext implements DensityFunction.FunctionContext {
    private int blockX;
    private int blockY;
    private int blockZ;

    /**
     * The coordinates start at 0,0,0 and are set before each sample; the fields are plain, so one
     * instance serves one thread at a time.
     */
    public void set(int blockX, int blockY, int blockZ) {
        this.blockX = blockX;
        this.blockY = blockY;
        this.blockZ = blockZ;
    }

    @Override
    public int m_207115_() {
        return blockX;
    }

    @Override
    public int m_207114_() {
        return blockY;
    }

    @Override
    public int m_207113_() {
        return blockZ;
    }
}
