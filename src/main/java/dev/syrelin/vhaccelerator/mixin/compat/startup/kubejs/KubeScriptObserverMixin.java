/*
 * Wraps KubeJS ScriptManager's loadFromDirectory and load in enter and exit calls, passing the
 * manager as context to each enter. The label given to exit must equal the one given to enter for
 * the span to close.
 */
package dev.syrelin.vhaccelerator.mixin.compat.startup.kubejs;

import dev.syrelin.vhaccelerator.startup.StartupWorkObserver;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Observes KubeJS script discovery and loading boundaries.
 */
@Pseudo
@Mixin(targets = "dev.latvian.mods.kubejs.script.ScriptManager", remap = false)
public abstract class KubeScriptObserverMixin {
    @Inject(method = "loadFromDirectory()V", at = @At("HEAD"), require = 0)
    private void vha$observeStart0(CallbackInfo ci) {
        StartupWorkObserver.enter("kubejs.script.discover", this);
    }

    @Inject(method = "loadFromDirectory()V", at = @At("RETURN"), require = 0)
    private void vha$observeEnd0(CallbackInfo ci) {
        StartupWorkObserver.exit("kubejs.script.discover");
    }

    /**
     * Each pair is optional through require = 0, so if one method is missing from the KubeJS
     * build, the other is still observed.
     */
    @Inject(method = "load()V", at = @At("HEAD"), require = 0)
    private void vha$observeStart1(CallbackInfo ci) {
        StartupWorkObserver.enter("kubejs.script.load", this);
    }

    @Inject(method = "load()V", at = @At("RETURN"), require = 0)
    private void vha$observeEnd1(CallbackInfo ci) {
        StartupWorkObserver.exit("kubejs.script.load");
    }
}
