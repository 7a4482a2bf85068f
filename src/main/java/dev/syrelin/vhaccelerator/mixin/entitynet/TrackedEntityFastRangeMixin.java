/*
 * Gives ChunkMap$TrackedEntity.getEffectiveRange a shortcut. When m_20160_ on the tracked entity
 * f_140472_ is false, the result is m_140483_ applied to the stored base range f_140473_, and a
 * metric is recorded. Otherwise the vanilla method runs unchanged.
 */
package dev.syrelin.vhaccelerator.mixin.entitynet;

import dev.syrelin.vhaccelerator.network.EntityAndNetworkMetrics;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.minecraft.server.level.ChunkMap$TrackedEntity")
public abstract class TrackedEntityFastRangeMixin {

    @Shadow @Final Entity f_140472_;
    @Shadow @Final private int f_140473_;

    @Shadow
    private int m_140483_(int baseRange) {
        throw new AssertionError();
    }

    @Inject(method = "getEffectiveRange", at = @At("HEAD"), cancellable = true)
    private void vha$fastNonVehicleRange(CallbackInfoReturnable<Integer> cir) {
        if (!f_140472_.m_20160_()) {
            EntityAndNetworkMetrics.recordTrackedRangeFastPath();
            cir.setReturnValue(m_140483_(f_140473_));
        }
    }
}
