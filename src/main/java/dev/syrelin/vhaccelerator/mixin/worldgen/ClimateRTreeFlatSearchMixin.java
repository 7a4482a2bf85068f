/*
 * Replaces RTree searches with a lookup in a flat copy that is built lazily on first use. The
 * build uses double-checked locking on the tree itself. The volatile built flag is written after
 * the volatile tree reference, so a thread that sees the flag also sees the tree. If building
 * yields null, the flag still stops any rebuild, and every later search runs the original code.
 */
package dev.syrelin.vhaccelerator.mixin.worldgen;

import dev.syrelin.vhaccelerator.worldgen.FlatClimateTree;

import net.minecraft.world.level.biome.Climate;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Builds a flat snapshot of the tree once per instance and answers searches that use the
 * standard distance metric from it; other metrics fall through to the original search.
 */
@Mixin(Climate.RTree.class)
public final class ClimateRTreeFlatSearchMixin<T> {

    @Unique private volatile FlatClimateTree<T> vha$flatTree;
    @Unique private volatile boolean vha$flatTreeBuilt;

    @SuppressWarnings("unchecked")
    @Inject(method = "search(Lnet/minecraft/world/level/biome/Climate$TargetPoint;Lnet/minecraft/world/level/biome/Climate$DistanceMetric;)Ljava/lang/Object;",
            at = @At("HEAD"), cancellable = true)
    private void vha$searchFlat(Climate.TargetPoint target, @Coerce Object distanceMetric,
                                CallbackInfoReturnable<T> cir) {
        // Other metrics return before the lazy build, so they never trigger it.
        if (!FlatClimateTree.isStandardDistanceMetric(distanceMetric)) return;

        FlatClimateTree<T> flat = this.vha$flatTree;
        if (flat == null && !this.vha$flatTreeBuilt) {
            synchronized (this) {
                if (!this.vha$flatTreeBuilt) {
                    this.vha$flatTree = FlatClimateTree.fromTree((Climate.RTree<T>) (Object) this);
                    this.vha$flatTreeBuilt = true;
                }
                flat = this.vha$flatTree;
            }
        }
        // A null flat copy leaves the callback unset, so the original search runs.
        if (flat != null) cir.setReturnValue(flat.search(target));
    }
}
