/*
 * Adds three optional hooks to the minimap's Patreon class, all gated on
 * XaeroUpdateScreenSuppressor.enabled(). needsNotification returns false, checkPatreon is
 * cancelled at its start, and reads of allowInternetAccess inside checkPatreon report false. With
 * suppression off, every hook leaves the original behavior in place. require = 0 lets any hook be
 * skipped when its target is not found.
 */
package dev.syrelin.vhaccelerator.mixin.compat.xaero;

import dev.syrelin.vhaccelerator.client.compat.xaero.XaeroUpdateScreenSuppressor;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import xaero.common.patreon.Patreon;
import xaero.common.settings.ModSettings;

@Mixin(value = Patreon.class, remap = false)
public abstract class XaeroMinimapUpdateScreenMixin {
    @Inject(method = "needsNotification", at = @At("HEAD"),
            cancellable = true, require = 0)
    private static void vhaccelerator$suppressUpdateScreen(
            CallbackInfoReturnable<Boolean> callback) {
        // Setting the return value cancels the original method, so no notification is reported.
        if (XaeroUpdateScreenSuppressor.enabled()) {
            callback.setReturnValue(false);
        }
    }

    /**
     * While the HEAD cancel below applies, checkPatreon returns before reaching this read, so this
     * redirect matters only when that injection did not apply.
     */
    @Redirect(method = "checkPatreon",
            at = @At(value = "FIELD",
                    target = "Lxaero/common/settings/ModSettings;allowInternetAccess:Z",
                    opcode = Opcodes.GETFIELD),
            require = 0)
    private static boolean vhaccelerator$internetOff(ModSettings settings) {
        return !XaeroUpdateScreenSuppressor.enabled()
                && settings.allowInternetAccess;
    }

    /**
     * Skips the Patreon check entirely while suppression is active.
     */
    @Inject(method = "checkPatreon()V", at = @At("HEAD"),
            cancellable = true, require = 0)
    private static void vhaccelerator$skipUnguardedPatreonCheck(
            CallbackInfo callback) {
        if (XaeroUpdateScreenSuppressor.enabled()) {
            callback.cancel();
        }
    }
}
