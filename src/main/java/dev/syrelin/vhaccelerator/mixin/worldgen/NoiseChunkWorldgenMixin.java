/*
 * Makes both the constructor and cachedClimateSampler map their density functions with one shared
 * memoizing visitor instead of the visitor they pass in. After cachedClimateSampler builds its
 * climate sampler, the hook switches on that sampler's column cache and reports the visitor's memo
 * hits. The visitor is created on the first redirected call and kept in a field, so the same
 * instance serves both mapping paths for the life of the chunk.
 */
package dev.syrelin.vhaccelerator.mixin.worldgen;

import dev.syrelin.vhaccelerator.worldgen.ColumnCacheableSampler;
import dev.syrelin.vhaccelerator.worldgen.MemoizingDensityVisitor;
import dev.syrelin.vhaccelerator.worldgen.WorldgenOptMetrics;

import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Routes the chunk's mapAll calls through one memoizing visitor per NoiseChunk and enables
 * the column cache on the climate sampler it builds.
 */
@Mixin(NoiseChunk.class)
public abstract class NoiseChunkWorldgenMixin {

    @Unique private MemoizingDensityVisitor vha$memoVisitor;

    @Shadow protected abstract DensityFunction m_209213_(DensityFunction df);

    /**
     * The orig visitor is not used; the memoizing visitor wraps this chunk's m_209213_ and is
     * applied through df.m_207456_.
     */
    @Unique
    private DensityFunction vha$mapAllMemoized(DensityFunction df, DensityFunction.Visitor orig) {
        MemoizingDensityVisitor v = this.vha$memoVisitor;
        // Lazy creation covers whichever redirected call comes first.
        if (v == null) {
            v = new MemoizingDensityVisitor(this::m_209213_);
            this.vha$memoVisitor = v;
        }
        return df.m_207456_(v);
    }

    @Redirect(method = "<init>",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/levelgen/DensityFunction;mapAll(Lnet/minecraft/world/level/levelgen/DensityFunction$Visitor;)Lnet/minecraft/world/level/levelgen/DensityFunction;"))
    private DensityFunction vha$memoizeInitMapAll(DensityFunction df, DensityFunction.Visitor orig) {
        return vha$mapAllMemoized(df, orig);
    }

    @Redirect(method = "cachedClimateSampler(Lnet/minecraft/world/level/levelgen/NoiseRouter;)Lnet/minecraft/world/level/biome/Climate$Sampler;",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/levelgen/DensityFunction;mapAll(Lnet/minecraft/world/level/levelgen/DensityFunction$Visitor;)Lnet/minecraft/world/level/levelgen/DensityFunction;"))
    private DensityFunction vha$memoizeClimateMapAll(DensityFunction df, DensityFunction.Visitor orig) {
        return vha$mapAllMemoized(df, orig);
    }

    @Inject(method = "cachedClimateSampler(Lnet/minecraft/world/level/levelgen/NoiseRouter;)Lnet/minecraft/world/level/biome/Climate$Sampler;",
            at = @At("RETURN"))
    private void vha$enableColumnCacheOnSampler(CallbackInfoReturnable<Climate.Sampler> cir) {
        // A null sampler is skipped; otherwise the cast relies on ClimateSamplerColumnCacheMixin
        // having added ColumnCacheableSampler to Climate.Sampler.
        Climate.Sampler sampler = cir.getReturnValue();
        if (sampler != null) ((ColumnCacheableSampler) (Object) sampler).vha$enableColumnCache();
        MemoizingDensityVisitor v = this.vha$memoVisitor;
        // Reporting happens at the end of cachedClimateSampler, after both redirected mapping
        // paths have had the chance to use the visitor.
        if (v != null) WorldgenOptMetrics.recordNoiseChunkMemoHits(v.drainHits());
    }
}
