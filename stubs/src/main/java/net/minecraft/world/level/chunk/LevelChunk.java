// Stand-in for Minecraft 1.18.2 (net.minecraft.world.level.chunk.LevelChunk): only the members the mod uses.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;

public class LevelChunk extends ChunkAccess {
    private final Level level;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos, level, level.m_203675_(pos.f_45578_ << 2, 0, pos.f_45579_ << 2));
        this.level = level;
    }

    public Level getLevel() {
        return this.level;
    }

    public <T extends BlockEntity> void addAndRegisterBlockEntity(T blockEntity, BlockEntityTicker<T> ticker) {
        blockEntity.setLevel(this.level);
        blockEntity.onLoad();
        if (ticker != null) {
            this.level.addBlockEntityTicker(new BoundTickingBlockEntity<>(blockEntity, ticker));
        }
    }

    public class BoundTickingBlockEntity<T extends BlockEntity> {
        private final T blockEntity;
        private final BlockEntityTicker<T> ticker;

        BoundTickingBlockEntity(T blockEntity, BlockEntityTicker<T> ticker) {
            this.blockEntity = blockEntity;
            this.ticker = ticker;
        }

        /**
         * Only the removed flag gates the tick in this stub, whereas Minecraft also skips
         * positions that are not ticking and wraps failures in a crash report, not an
         * IllegalStateException.
         */
        public void tick() {
            if (!this.blockEntity.m_58901_()) {
                BlockPos pos = this.blockEntity.m_58899_();
                try {
                    this.ticker.tick(LevelChunk.this.level, pos, this.blockEntity.getBlockState(), this.blockEntity);
                } catch (Throwable failure) {
                    throw new IllegalStateException("Ticking block entity at " + pos, failure);
                }
            }
        }

        public boolean isRemoved() {
            return this.blockEntity.m_58901_();
        }
    }
}
