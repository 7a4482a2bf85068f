/*
 * Overwrites the per-block update of the surface-rule context: it bumps a counter, points a
 * reusable biome supplier at the new block, and stores the block's y, water height and both stone
 * depths in the context fields.
 */
package dev.syrelin.vhaccelerator.mixin.backport.modernfix.worldgen;

import dev.syrelin.vhaccelerator.backport.modernfix.worldgen.PositionMemoizedSupplier;

import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(targets = "net.minecraft.world.level.levelgen.SurfaceRules$Context", priority = 500)
public abstract class SurfaceRulesContextMixin {

    @Shadow
    private long f_189553_;

    @Shadow
    private int f_189557_;

    @Shadow
    private int f_189558_;

    @Shadow
    private int f_189559_;

    @Shadow
    private int f_189560_;

    @Shadow
    private Supplier<Holder<Biome>> f_189555_;

    @Shadow
    @Final
    private Function<BlockPos, Holder<Biome>> f_189542_;

    @Shadow
    @Final
    private BlockPos.MutableBlockPos f_189554_;

    /**
     * @reason Reuses a single PositionMemoizedSupplier across blocks instead of creating a new biome supplier each time.
     */
    @Overwrite
    public void m_189576_(int stoneDepthAbove, int stoneDepthBelow,
                          int waterHeight, int blockX, int blockY, int blockZ) {
        this.f_189553_++;

        PositionMemoizedSupplier<Holder<Biome>> supplier;
        // The first call creates the supplier and stores it in the field; later calls find it
        // there and reuse it. If other code puts a different supplier in the field, a new one
        // replaces it.
        if (this.f_189555_ instanceof PositionMemoizedSupplier) {
            supplier = (PositionMemoizedSupplier<Holder<Biome>>) this.f_189555_;
        } else {
            // Built from the context's own position-to-biome function and its shared mutable
            // position.
            supplier = new PositionMemoizedSupplier<>(this.f_189542_, this.f_189554_);
            this.f_189555_ = supplier;
        }
        // Runs on every call, including the one that created the supplier, so it is always given
        // the current block's coordinates.
        supplier.update(blockX, blockY, blockZ);

        this.f_189557_ = blockY;
        this.f_189558_ = waterHeight;
        // The fields follow the parameter names, not their order: stoneDepthBelow goes to
        // f_189559_ and stoneDepthAbove to f_189560_.
        this.f_189559_ = stoneDepthBelow;
        this.f_189560_ = stoneDepthAbove;
    }
}
