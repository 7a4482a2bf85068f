/*
 * Brackets CraftTweaker's executeRunAction with a StartupWorkObserver enter at HEAD and an exit at
 * RETURN under "crafttweaker.script.execute", giving the runner instance as the subject.
 */
package dev.syrelin.vhaccelerator.mixin.compat.startup.crafttweaker;

import dev.syrelin.vhaccelerator.startup.StartupWorkObserver;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.blamejared.crafttweaker.impl.script.scriptrun.runner.ExecutingScriptRunner", remap = false)
public abstract class CraftTweakerExecutionObserverMixin {
    @Inject(method = "executeRunAction(Lorg/openzen/zenscript/codemodel/SemanticModule;)V", at = @At("HEAD"), require = 0)
    private void vha$observeStart0(CallbackInfo ci) {
        // The same label string is used in exit below; the SemanticModule argument is not captured
        // by either handler.
        StartupWorkObserver.enter("crafttweaker.script.execute", this);
    }

    @Inject(method = "executeRunAction(Lorg/openzen/zenscript/codemodel/SemanticModule;)V", at = @At("RETURN"), require = 0)
    private void vha$observeEnd0(CallbackInfo ci) {
        StartupWorkObserver.exit("crafttweaker.script.execute");
    }
}
