package dev.syrelin.vhaccelerator.worldgen;

import net.minecraft.world.level.block.state.BlockState;

/**
 * Duck interface for chunk sections that accept direct block-state writes and
 * report how many such writes occurred.
 */
public interface DirectWriteSection {
    void vha$directSetBlockState(int bx, int by, int bz, BlockState state);
    /**
     * Counts only writes made through vha$directSetBlockState.
     */
    long vha$consumeDirectWriteCount();
}
