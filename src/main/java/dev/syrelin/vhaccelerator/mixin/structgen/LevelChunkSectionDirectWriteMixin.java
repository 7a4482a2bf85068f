/*
 * Gives each chunk section a write path that skips the section's own setBlockState and goes
 * straight to the container's unchecked set. It counts those writes so a caller can later tell
 * which sections were touched. The count is read and reset in one call, so each write is reported
 * once.
 */
package dev.syrelin.vhaccelerator.mixin.structgen;

import dev.syrelin.vhaccelerator.worldgen.DirectWriteSection;
import dev.syrelin.vhaccelerator.worldgen.UncheckedSectionWriter;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/** Makes {@code LevelChunkSection} the {@link DirectWriteSection} fast path by writing through the {@link PalettedContainer}'s coordinate-addressed unchecked set and tallying direct writes. */
@Mixin(LevelChunkSection.class)
public abstract class LevelChunkSectionDirectWriteMixin implements DirectWriteSection {

    @Shadow
    @Final
    private PalettedContainer<BlockState> f_62972_;

    /**
     * Counts direct writes since the last consume. It stays 0 for sections written only the normal
     * way.
     */
    @Unique
    private long vha$directWriteCount;

    @Override
    @SuppressWarnings("unchecked")
    public void vha$directSetBlockState(int x, int y, int z, BlockState state) {
        ((UncheckedSectionWriter<BlockState>) this.f_62972_).vha$setUnchecked(x, y, z, state);
        this.vha$directWriteCount++;
    }

    @Override
    public long vha$consumeDirectWriteCount() {
        // The count is read and then zeroed, so a second call with no writes in between returns 0.
        long count            = this.vha$directWriteCount;
        this.vha$directWriteCount = 0L;
        return count;
    }

}
