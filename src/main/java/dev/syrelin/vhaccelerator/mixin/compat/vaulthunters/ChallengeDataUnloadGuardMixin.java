/*
 * Mixin into ChallengeData that hands server start to VaultChallengeUnloadGuard before the
 * target's own handler runs, and cancels add when the guard rejects the world and manager pair.
 */
package dev.syrelin.vhaccelerator.mixin.compat.vaulthunters;

import dev.syrelin.vhaccelerator.compat.vaulthunters.VaultChallengeUnloadGuard;

import iskallia.vault.core.vault.challenge.base.ChallengeManager;
import iskallia.vault.world.data.ChallengeData;

import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.server.ServerStartingEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ChallengeData.class, remap = false)
public abstract class ChallengeDataUnloadGuardMixin {
    /**
     * Static because the target handler is static; HEAD makes the guard's work finish before the
     * target's handler continues.
     */
    @Inject(method = "onServerStart", at = @At("HEAD"), require = 0)
    private static void vhaccelerator$purgeStaleManagersBeforeAttach(
            ServerStartingEvent event,
            CallbackInfo ci
    ) {
        VaultChallengeUnloadGuard.onServerStarting(event);
    }

    @Inject(method = "add", at = @At("HEAD"), cancellable = true, require = 0)
    private void vhaccelerator$rejectManagerForInactiveWorld(
            ServerLevel world,
            ChallengeManager manager,
            CallbackInfo ci
    ) {
        // Cancelling here means the manager is never put into the data.
        if (VaultChallengeUnloadGuard.shouldRejectAttach(world, manager)) {
            ci.cancel();
        }
    }
}
