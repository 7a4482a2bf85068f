/*
 * Makes checkModVersion in the world map's Internet class see internet access as off while
 * update-screen suppression is enabled. Otherwise the stored allowInternetAccess value is passed
 * through.
 */
package dev.syrelin.vhaccelerator.mixin.compat.xaero;

import dev.syrelin.vhaccelerator.client.compat.xaero.XaeroUpdateScreenSuppressor;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

import xaero.map.misc.Internet;
import xaero.map.settings.ModSettings;

@Mixin(value = Internet.class, remap = false)
public abstract class XaeroWorldMapInternetMixin {
    @Redirect(method = "checkModVersion",
            at = @At(value = "FIELD",
                    target = "Lxaero/map/settings/ModSettings;allowInternetAccess:Z",
                    opcode = Opcodes.GETFIELD),
            require = 0)
    private static boolean vhaccelerator$internetOff(ModSettings settings) {
        // Short-circuiting skips the field read entirely while suppression is on.
        return !XaeroUpdateScreenSuppressor.enabled()
                && settings.allowInternetAccess;
    }
}
