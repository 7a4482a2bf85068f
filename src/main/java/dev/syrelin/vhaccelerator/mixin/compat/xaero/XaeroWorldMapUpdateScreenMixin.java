/*
 * Hooks the world map's Patreon class so that, while suppression is enabled, needsNotification
 * reports false and checkPatreon reads internet access as off. Unlike the minimap version,
 * checkPatreon is not cancelled here; it still runs, but with access disabled.
 */
package dev.syrelin.vhaccelerator.mixin.compat.xaero;

import dev.syrelin.vhaccelerator.client.compat.xaero.XaeroUpdateScreenSuppressor;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import xaero.map.patreon.Patreon;
import xaero.map.settings.ModSettings;

@Mixin(value = Patreon.class, remap = false)
public abstract class XaeroWorldMapUpdateScreenMixin {
    @Inject(method = "needsNotification", at = @At("HEAD"),
            cancellable = true, require = 0)
    private static void vhaccelerator$suppressUpdateScreen(
            CallbackInfoReturnable<Boolean> callback) {
        // Setting a return value cancels the original method; when suppression is off, it runs as
        // normal.
        if (XaeroUpdateScreenSuppressor.enabled()) {
            callback.setReturnValue(false);
        }
    }

    @Redirect(method = "checkPatreon",
            at = @At(value = "FIELD",
                    target = "Lxaero/map/settings/ModSettings;allowInternetAccess:Z",
                    opcode = Opcodes.GETFIELD),
            require = 0)
    private static boolean vhaccelerator$internetOff(ModSettings settings) {
        return !XaeroUpdateScreenSuppressor.enabled()
                && settings.allowInternetAccess;
    }
}
