/*
 * Swaps the entity-wide revive of the original player in Curios' clone handler for a
 * capabilities-only revive, then invalidates those capabilities at the handler's end, so the old
 * player's capabilities stay live only while the handler runs. Each of the two steps bumps its own
 * counter in ModLeakFixMetrics.
 */
package dev.syrelin.vhaccelerator.mixin.compat.modleaks;

import dev.syrelin.vhaccelerator.compat.modleaks.ModLeakFixMetrics;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * In Curios' {@code PlayerEvent.Clone} handler, revives only the original player's capabilities
 * instead of the whole entity, and invalidates them again once the handler has finished.
 */
@Pseudo
@Mixin(targets = "top.theillusivec4.curios.common.event.CuriosEventHandler", remap = false)
public final class CuriosPlayerCloneLeakMixin {
    /**
     * With require = 0, this silently does not apply when the installed Curios lacks this method
     * or call.
     */
    @Redirect(
        method = "playerClone(Lnet/minecraftforge/event/entity/player/PlayerEvent$Clone;)V",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/player/Player;revive()V"),
        remap = false,
        require = 0
    )
    private void vha$reviveCapsOnly(Player original) {
        original.reviveCaps();
        ModLeakFixMetrics.recordCuriosCloneRevive();
    }

    @Inject(
        method = "playerClone(Lnet/minecraftforge/event/entity/player/PlayerEvent$Clone;)V",
        at = @At("TAIL"),
        remap = false,
        require = 0
    )
    private void vha$invalidateOriginalCaps(PlayerEvent.Clone event, CallbackInfo ci) {
        // The null check keeps the TAIL step from failing when the event carries no original
        // player.
        Player original = event.getOriginal();
        if (original != null) {
            original.invalidateCaps();
            ModLeakFixMetrics.recordCuriosCloneInvalidate();
        }
    }
}
