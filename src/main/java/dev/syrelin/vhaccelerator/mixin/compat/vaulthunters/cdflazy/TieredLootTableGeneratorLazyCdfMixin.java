/*
 * Defers CDF computation from construction to first use. When group activation and the
 * lazy-compact policy allow it, the constructor's call to compute yields null instead. get and
 * getMap then resolve on demand: the first caller runs the original compute under a lock shared by
 * all CDFs, times it, and has VaultLootCdfLazy.resolve build a distribution, which is published
 * through a volatile field. If the map was filled at construction, or resolve returns null, the
 * original get and getMap bodies run.
 */
package dev.syrelin.vhaccelerator.mixin.compat.vaulthunters.cdflazy;

import dev.syrelin.vhaccelerator.compat.CompatMixinGroups;
import dev.syrelin.vhaccelerator.compat.vaulthunters.VaultLootCdfDistribution;
import dev.syrelin.vhaccelerator.compat.vaulthunters.VaultLootCdfLazy;
import dev.syrelin.vhaccelerator.compat.vaulthunters.VaultLootCdfPolicy;

import iskallia.vault.core.world.loot.generator.TieredLootTableGenerator;

import it.unimi.dsi.fastutil.longs.Long2DoubleMap;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Optionally defers the CDF computation from construction until the first
 * lookup, then serves lookups from the resolved compact distribution.
 */
@Mixin(value = TieredLootTableGenerator.CDF.class, remap = false)
public abstract class TieredLootTableGeneratorLazyCdfMixin {
    @Shadow @Final private int samples;
    @Shadow @Final private double[] weights;
    @Shadow @Final private int packBits;
    @Shadow @Final private Long2DoubleMap map;

    @Shadow
    public abstract Long2DoubleMap compute();

    @Shadow
    public abstract long pack(int[] indices);

    /**
     * Volatile so that another thread's double-checked read sees a published distribution without
     * taking the lock. A null result from resolve is stored as null, so the next lookup computes
     * again.
     */
    @Unique
    private volatile VaultLootCdfDistribution vhaccelerator$resolved;

    /**
     * The value returned here stands in for compute's result inside the constructor, and get and
     * getMap read a null map as deferred work.
     */
    @Redirect(method = "<init>",
            at = @At(value = "INVOKE",
                    target = "Liskallia/vault/core/world/loot/generator/TieredLootTableGenerator$CDF;compute()Lit/unimi/dsi/fastutil/longs/Long2DoubleMap;"))
    private Long2DoubleMap vhaccelerator$deferCompute(
            TieredLootTableGenerator.CDF self) {
        // If either gate is closed, compute runs at construction just as it would without this
        // redirect.
        if (!CompatMixinGroups.activationAllowed(
                        "dev.syrelin.vhaccelerator.mixin.compat.vaulthunters.cdflazy.TieredLootTableGeneratorLazyCdfMixin")
                || !VaultLootCdfPolicy.lazyCompactEnabled()) {
            return self.compute();
        }
        return null;
    }

    @Inject(method = "get", at = @At("HEAD"), cancellable = true)
    private void vhaccelerator$getLazily(
            int[] indices, CallbackInfoReturnable<Double> callback) {
        // A non-null map means construction already computed it, so the original get answers.
        if (map != null) {
            return;
        }

        VaultLootCdfDistribution distribution = vhaccelerator$resolve();
        if (distribution != null) {
            // The distribution is keyed by the same packed long that this CDF's pack produces.
            callback.setReturnValue(distribution.get(pack(indices)));
        }
    }

    @Inject(method = "getMap", at = @At("HEAD"), cancellable = true)
    private void vhaccelerator$getMapLazily(
            CallbackInfoReturnable<Long2DoubleMap> callback) {
        if (map != null) {
            return;
        }

        VaultLootCdfDistribution distribution = vhaccelerator$resolve();
        if (distribution != null) {
            callback.setReturnValue(distribution.map());
        }
    }

    @Unique
    private VaultLootCdfDistribution vhaccelerator$resolve() {
        // Lock-free fast path once a distribution has been published.
        VaultLootCdfDistribution resolved = vhaccelerator$resolved;
        if (resolved != null) {
            return resolved;
        }

        // Per-instance lock with a re-check, so concurrent first lookups on one CDF compute only
        // once.
        synchronized (this) {
            resolved = vhaccelerator$resolved;
            if (resolved != null) {
                return resolved;
            }

            // The start time is taken before COMPUTE_LOCK is acquired, so elapsed includes any
            // time spent waiting for other CDFs.
            long started = System.nanoTime();
            Long2DoubleMap computed;
            // COMPUTE_LOCK is shared by every instance, so compute calls from different CDFs run
            // one at a time. Here it is always taken while this instance's lock is held.
            synchronized (VaultLootCdfLazy.COMPUTE_LOCK) {
                computed = compute();
            }
            long elapsed = System.nanoTime() - started;
            resolved = VaultLootCdfLazy.resolve(
                    computed,
                    samples,
                    weights.length,
                    packBits,
                    elapsed);
            // The volatile write comes only after resolve has finished, so readers never see a
            // partly built distribution.
            vhaccelerator$resolved = resolved;
            if (resolved != null) {
                CompatMixinGroups.recordOptimizationUse(
                        "dev.syrelin.vhaccelerator.mixin.compat.vaulthunters.cdflazy.TieredLootTableGeneratorLazyCdfMixin");
            }
            return resolved;
        }
    }
}
