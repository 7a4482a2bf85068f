/*
 * Cancels Pufferfish.playerTouch before its body runs whenever the pufferfish's m_6084_() returns
 * false, and counts each cancelled touch in VanillaBugFixMetrics.
 */
package dev.syrelin.vhaccelerator.mixin.bugfix;

import dev.syrelin.vhaccelerator.bugfix.VanillaBugFixMetrics;

import net.minecraft.world.entity.animal.Pufferfish;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Prevent dead pufferfish from applying their player collision sting.
 */
@Mixin(Pufferfish.class)
public abstract class PufferfishDeadStingMixin {
    /**
     * HEAD with cancellable set is needed for ci.cancel() to skip the whole vanilla body; when
     * m_6084_() is true the method runs normally.
     */
    @Inject(method = "playerTouch", at = @At("HEAD"), cancellable = true)
    private void vha$skipDeadPufferfishSting(Player player, CallbackInfo ci) {
        if (!((Pufferfish) (Object) this).m_6084_()) {
            VanillaBugFixMetrics.recordDeadPufferfishStingBlocked();
            ci.cancel();
        }
    }
}
