/*
 * Makes GLX initialization reuse one shared oshi SystemInfo instead of constructing a fresh one.
 */
package dev.syrelin.vhaccelerator.mixin.backport.modernfix.client.systeminfo;

import com.mojang.blaze3d.platform.GLX;

import dev.syrelin.vhaccelerator.backport.modernfix.systeminfo.SharedSystemInfo;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

import oshi.SystemInfo;

@Mixin(GLX.class)
public abstract class GlxOshiMixin {
    /**
     * Each construction of SystemInfo inside _init is replaced by this handler's result; require =
     * 1 makes applying the mixin fail if no such construction is found.
     */
    @Redirect(
            method = "_init",
            at = @At(value = "NEW", target = "oshi/SystemInfo", remap = false),
            require = 1
    )
    private static SystemInfo vhaccelerator$useSharedSystemInfo() {
        return SharedSystemInfo.get();
    }
}
