// Stand-in for Minecraft 1.18.2 (net.minecraft.world.level.block.entity.BlockEntityTicker): only the members the mod uses.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

@FunctionalInterface
public interface BlockEntityTicker<T extends BlockEntity> {
    void m_155252_(Level level, BlockPos pos, BlockState state, T blockEntity);

    /**
     * Not in the game's interface; it only forwards to the abstract method.
     */
    default void tick(Level level, BlockPos pos, BlockState state, T blockEntity) {
        m_155252_(level, pos, state, blockEntity);
    }
}
