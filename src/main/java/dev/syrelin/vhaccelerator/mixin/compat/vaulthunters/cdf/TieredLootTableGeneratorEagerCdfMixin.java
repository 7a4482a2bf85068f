/*
 * Takes over CDF.compute at its start when three gates pass: the CDF policy is enabled, the
 * optimizer supports this table's sample count and weight count, and the mixin group may activate.
 * When they pass, the map is built by VaultLootCdfOptimizer from the CDF's own heuristic, pack,
 * unpack and probability methods, and it is returned in place of the original result. If any gate
 * fails, the original compute body runs unchanged.
 */
package dev.syrelin.vhaccelerator.mixin.compat.vaulthunters.cdf;

import dev.syrelin.vhaccelerator.compat.CompatMixinGroups;
import dev.syrelin.vhaccelerator.compat.vaulthunters.VaultLootCdfOptimizer;
import dev.syrelin.vhaccelerator.compat.vaulthunters.VaultLootCdfPolicy;

import iskallia.vault.core.world.loot.generator.TieredLootTableGenerator;

import it.unimi.dsi.fastutil.longs.Long2DoubleMap;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Replaces Vault's CDF computation with the optimized one when the policy
 * is enabled, the table shape is supported and the mixin group may activate.
 */
@Mixin(value = TieredLootTableGenerator.CDF.class, remap = false)
public abstract class TieredLootTableGeneratorEagerCdfMixin {
    /**
     * One key for both the activation check and the usage record, so the two calls refer to the
     * same group entry.
     */
    @Unique
    private static final String vhaccelerator$mixin =
            "dev.syrelin.vhaccelerator.mixin.compat.vaulthunters.cdf.TieredLootTableGeneratorEagerCdfMixin";

    /**
     * The sample count and the number of weights describe the table's shape, which is checked by
     * supports and passed on to compute.
     */
    @Shadow @Final private int samples;
    @Shadow @Final private double[] weights;

    /**
     * These shadow methods are handed over as method references, so the optimizer packs and
     * unpacks keys and scores entries exactly as this CDF instance does.
     */
    @Shadow
    public abstract long pack(int[] indices);

    @Shadow
    public abstract int[] unpack(long packed);

    @Shadow
    public abstract double getHeuristic(int[] indices);

    @Shadow
    public abstract double getProbability(int[] indices);

    /**
     * Runs at HEAD and is cancellable: setting a return value skips the original body, and
     * returning without one lets it run.
     */
    @Inject(method = "compute()Lit/unimi/dsi/fastutil/longs/Long2DoubleMap;",
            at = @At("HEAD"), cancellable = true)
    private void vhaccelerator$computeEagerly(
            CallbackInfoReturnable<Long2DoubleMap> callback) {
        // Short-circuiting means supports and activationAllowed are called only after the earlier
        // gates have passed.
        if (!VaultLootCdfPolicy.enabled()
                || !VaultLootCdfOptimizer.supports(samples, weights.length)
                || !CompatMixinGroups.activationAllowed(vhaccelerator$mixin)) {
            return;
        }

        Long2DoubleMap complete = VaultLootCdfOptimizer.compute(
                samples,
                weights.length,
                this::getHeuristic,
                this::pack,
                this::unpack,
                this::getProbability);
        // Use is recorded only after compute returns normally, so an exception from the optimizer
        // records nothing and propagates to the caller.
        CompatMixinGroups.recordOptimizationUse(vhaccelerator$mixin);
        callback.setReturnValue(complete);
    }
}
