/*
 * Mixin into ChallengeData that swaps the managers map at construction for whatever
 * VaultChallengeControllerGuard.upgradeManagersMapIfNeeded returns, then guards contains, get,
 * remove and add against null input. A per-instance flag records whether the map was replaced, and
 * every guard passes it to shouldApplyNullGuard to decide whether to act at all. A blocked null
 * key is logged through recordNullLookupBlocked with the method name and answered with false, an
 * empty Optional or a cancelled call. For add, the null check is left wholly to
 * shouldSkipNullManagerAdd.
 */
package dev.syrelin.vhaccelerator.mixin.compat.vaulthunters;

import dev.syrelin.vhaccelerator.compat.vaulthunters.VaultChallengeControllerGuard;

import iskallia.vault.core.vault.challenge.base.ChallengeManager;
import iskallia.vault.world.data.ChallengeData;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ChallengeData.class, remap = false)
public abstract class ChallengeDataNullKeyGuardMixin {
    @Shadow
    @Final
    @Mutable
    private Map<UUID, ChallengeManager> managers;

    /**
     * Stays false unless the constructor hook received a different map instance back.
     */
    @Unique
    private boolean vhaccelerator$upgradedToConcurrentMap;

    @Inject(method = "<init>", at = @At("TAIL"), require = 0)
    private void vhaccelerator$upgradeManagersMap(CallbackInfo ci) {
        Map<UUID, ChallengeManager> upgraded = VaultChallengeControllerGuard.upgradeManagersMapIfNeeded(this.managers);
        // Reference comparison: getting the same instance back means nothing was replaced, so
        // neither the field nor the flag changes.
        if (upgraded != this.managers) {
            this.managers = upgraded;
            this.vhaccelerator$upgradedToConcurrentMap = true;
        }
    }

    @Inject(method = "contains", at = @At("HEAD"), cancellable = true, require = 0)
    private void vhaccelerator$guardContainsNullUuid(UUID uuid, CallbackInfoReturnable<Boolean> cir) {
        // Non-null keys, or a disabled guard, fall through to the unchanged method.
        if (uuid == null
                && VaultChallengeControllerGuard.shouldApplyNullGuard(this.vhaccelerator$upgradedToConcurrentMap)) {
            VaultChallengeControllerGuard.recordNullLookupBlocked("ChallengeData.contains");
            // Setting the return value on this cancellable callback ends the call with false
            // before the map is touched.
            cir.setReturnValue(false);
        }
    }

    /**
     * The full descriptor pins the get overload that takes a UUID and returns an Optional.
     */
    @Inject(method = "get(Ljava/util/UUID;)Ljava/util/Optional;", at = @At("HEAD"), cancellable = true, require = 0)
    private void vhaccelerator$guardGetNullUuid(UUID uuid, CallbackInfoReturnable<Optional<ChallengeManager>> cir) {
        if (uuid == null
                && VaultChallengeControllerGuard.shouldApplyNullGuard(this.vhaccelerator$upgradedToConcurrentMap)) {
            VaultChallengeControllerGuard.recordNullLookupBlocked("ChallengeData.get");
            cir.setReturnValue(Optional.empty());
        }
    }

    @Inject(method = "remove", at = @At("HEAD"), cancellable = true, require = 0)
    private void vhaccelerator$guardRemoveNullUuid(UUID uuid, CallbackInfo ci) {
        if (uuid == null
                && VaultChallengeControllerGuard.shouldApplyNullGuard(this.vhaccelerator$upgradedToConcurrentMap)) {
            VaultChallengeControllerGuard.recordNullLookupBlocked("ChallengeData.remove");
            // remove returns nothing, so cancelling simply skips the removal.
            ci.cancel();
        }
    }

    @Inject(method = "add", at = @At("HEAD"), cancellable = true, require = 0)
    private void vhaccelerator$guardAddNullManagerOrUuid(
            ServerLevel world,
            ChallengeManager manager,
            CallbackInfo ci
    ) {
        if (!VaultChallengeControllerGuard.shouldApplyNullGuard(this.vhaccelerator$upgradedToConcurrentMap)) {
            return;
        }
        // Only cancels; any logging of the skipped add is left to the guard method.
        if (VaultChallengeControllerGuard.shouldSkipNullManagerAdd(manager)) {
            ci.cancel();
        }
    }
}
