/*
 * Makes checkModVersion in the minimap's Internet class see internet access as off while
 * update-screen suppression is enabled, by redirecting its read of allowInternetAccess. With
 * suppression off, the stored setting is returned unchanged.
 */
package dev.syrelin.vhaccelerator.mixin.compat.xaero;

import dev.syrelin.vhaccelerator.client.compat.xaero.XaeroUpdateScreenSuppressor;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

import xaero.common.misc.Internet;
import xaero.common.settings.ModSettings;

@Mixin(value = Internet.class, remap = false)
public abstract class XaeroMinimapInternetMixin {
    @Redirect(method = "checkModVersion",
            at = @At(value = "FIELD",
                    target = "Lxaero/common/settings/ModSettings;allowInternetAccess:Z",
                    opcode = Opcodes.GETFIELD),
            require = 0)
    private static boolean vhaccelerator$internetOff(ModSettings settings) {
        // Because && short-circuits, the field is read only when suppression is off.
        return !XaeroUpdateScreenSuppressor.enabled()
                && settings.allowInternetAccess;
    }
}
