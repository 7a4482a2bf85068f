/*
 * Brackets each CraftTweaker applyAction call with a StartupWorkObserver enter at HEAD and an exit
 * at RETURN, both under the label "crafttweaker.action", and passes the action object on enter.
 */
package dev.syrelin.vhaccelerator.mixin.compat.startup.crafttweaker;

import dev.syrelin.vhaccelerator.startup.StartupWorkObserver;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.blamejared.crafttweaker.impl.script.scriptrun.ScriptRunManager", remap = false)
public abstract class CraftTweakerActionObserverMixin {
    @Inject(method = "applyAction(Lcom/blamejared/crafttweaker/api/action/base/IAction;)V", at = @At("HEAD"), require = 0)
    private void vha$observeStart0(@Coerce Object action, CallbackInfo ci) {
        StartupWorkObserver.enter("crafttweaker.action", action);
    }

    @Inject(method = "applyAction(Lcom/blamejared/crafttweaker/api/action/base/IAction;)V", at = @At("RETURN"), require = 0)
    private void vha$observeEnd0(@Coerce Object action, CallbackInfo ci) {
        StartupWorkObserver.exit("crafttweaker.action");
    }
}
