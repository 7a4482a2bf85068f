/*
 * At the start of each FishingHook.pullEntity call, hands the pulled living entity its hook owner
 * through m_6703_ and counts the event in VanillaBugFixMetrics. Nothing happens when f_46443_ on
 * the hook's f_19853_ is set, when the pulled entity or the owner from m_37282_ is not a
 * LivingEntity, or when the owner is pulling itself.
 */
package dev.syrelin.vhaccelerator.mixin.bugfix;

import dev.syrelin.vhaccelerator.bugfix.VanillaBugFixMetrics;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.FishingHook;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Attribute fishing-hook pulls as if they were retaliation-style hurt attribution.
 */
@Mixin(FishingHook.class)
public abstract class FishingHookPullAttributionMixin {
    @Inject(method = "pullEntity", at = @At("HEAD"))
    private void vha$attributeFishingPull(Entity other, CallbackInfo ci) {
        FishingHook hook = (FishingHook) (Object) this;
        if (!hook.f_19853_.f_46443_
                && other instanceof LivingEntity target
                && hook.m_37282_() instanceof LivingEntity owner
                && target != owner) {
            // This runs before the metric call, so the counter matches the number of m_6703_ calls
            // made here.
            target.m_6703_(owner);
            VanillaBugFixMetrics.recordFishingPullAttribution();
        }
    }
}
