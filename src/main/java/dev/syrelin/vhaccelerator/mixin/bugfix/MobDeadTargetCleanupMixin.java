/*
 * After each Mob.baseTick, calls m_6710_(null) when the mob's f_21362_ field is non-null and that
 * entity's m_6084_() returns false, then counts the clear in VanillaBugFixMetrics. The check is
 * skipped when f_46443_ on the mob's f_19853_ is set.
 */
package dev.syrelin.vhaccelerator.mixin.bugfix;

import dev.syrelin.vhaccelerator.bugfix.VanillaBugFixMetrics;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Clear dead persistent mob targets during normal server ticks.
 */
@Mixin(Mob.class)
public abstract class MobDeadTargetCleanupMixin {
    @Shadow
    @Nullable
    private LivingEntity f_21362_;

    @Shadow
    public abstract void m_6710_(@Nullable LivingEntity target);

    /**
     * TAIL placement means the check sees the field after the rest of baseTick has run for this
     * tick.
     */
    @Inject(method = "baseTick", at = @At("TAIL"))
    private void vha$clearDeadTarget(CallbackInfo ci) {
        Mob self = (Mob) (Object) this;
        if (!self.f_19853_.f_46443_
                && this.f_21362_ != null
                && !this.f_21362_.m_6084_()) {
            // Clears through the shadowed m_6710_ rather than assigning f_21362_, so any other
            // work that method does still runs.
            this.m_6710_(null);
            VanillaBugFixMetrics.recordDeadMobTargetCleared();
        }
    }
}
