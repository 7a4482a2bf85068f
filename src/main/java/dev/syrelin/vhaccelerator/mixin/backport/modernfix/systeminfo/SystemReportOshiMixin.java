/*
 * Makes SystemReport reuse the shared oshi SystemInfo wherever it would construct a new one.
 */
package dev.syrelin.vhaccelerator.mixin.backport.modernfix.systeminfo;

import dev.syrelin.vhaccelerator.backport.modernfix.systeminfo.SharedSystemInfo;

import net.minecraft.SystemReport;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

import oshi.SystemInfo;

@Mixin(SystemReport.class)
public abstract class SystemReportOshiMixin {
    /**
     * method = "*" matches every method of SystemReport, and require = 1 demands that at least one
     * construction be redirected, otherwise applying the mixin fails.
     */
    @Redirect(
            method = "*",
            at = @At(value = "NEW", target = "oshi/SystemInfo", remap = false),
            require = 1
    )
    private SystemInfo vhaccelerator$useSharedSystemInfo() {
        return SharedSystemInfo.get();
    }
}
