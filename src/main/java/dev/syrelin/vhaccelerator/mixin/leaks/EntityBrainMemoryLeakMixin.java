/*
 * Hooks the end of Entity.remove. After the vanilla removal finishes, a LivingEntity removed for a
 * reason whose m_146965_ is true has its references cleared by
 * CoreLeakFixes.clearLivingEntityDestroyedReferences.
 */
package dev.syrelin.vhaccelerator.mixin.leaks;

import dev.syrelin.vhaccelerator.leaks.CoreLeakFixes;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
public abstract class EntityBrainMemoryLeakMixin {

    @Inject(method = "remove", at = @At("TAIL"))
    private void vhaccelerator$clearBrainMemoriesOnDestroy(Entity.RemovalReason reason, CallbackInfo callback) {
        // A null reason, or one where m_146965_ is false, leaves the entity untouched.
        if (reason == null || !reason.m_146965_()) {
            return;
        }
        if ((Object) this instanceof LivingEntity living) {
            CoreLeakFixes.clearLivingEntityDestroyedReferences(living);
        }
    }
}
