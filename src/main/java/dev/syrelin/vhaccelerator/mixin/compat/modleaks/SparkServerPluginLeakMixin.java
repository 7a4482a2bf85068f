/*
 * Cleanup runs at the TAIL of disable(), after that method's own body, and receives the plugin
 * instance itself; with require = 0, a Spark build lacking disable() gets no cleanup.
 */
package dev.syrelin.vhaccelerator.mixin.compat.modleaks;

import dev.syrelin.vhaccelerator.compat.modleaks.ModLeakCleanup;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Releases the server references held by Spark's Forge server plugin once it is disabled.
 */
@Pseudo
@Mixin(targets = "me.lucko.spark.forge.plugin.ForgeServerSparkPlugin", remap = false)
public final class SparkServerPluginLeakMixin {
    @Inject(method = "disable()V", at = @At("TAIL"), remap = false, require = 0)
    private void vha$releaseServerReferences(CallbackInfo ci) {
        // At runtime this is the ForgeServerSparkPlugin, the object holding the references.
        ModLeakCleanup.clearSparkServerPlugin(this);
    }
}
