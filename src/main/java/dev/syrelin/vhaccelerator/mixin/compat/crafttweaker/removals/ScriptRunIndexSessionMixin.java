/*
 * Wraps the IScriptRunner.run() call inside ScriptRun.executeRun, so each script run executes
 * inside OutputIndexGenerations.run.
 */
package dev.syrelin.vhaccelerator.mixin.compat.crafttweaker.removals;

import com.blamejared.crafttweaker.impl.script.scriptrun.runner.IScriptRunner;

import dev.syrelin.vhaccelerator.compat.crafttweaker.removals.OutputIndexGenerations;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Pseudo
@Mixin(targets = "com.blamejared.crafttweaker.impl.script.scriptrun.ScriptRun", remap = false)
public abstract class ScriptRunIndexSessionMixin {
    @Redirect(
            method = "executeRun()V",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/blamejared/crafttweaker/impl/script/scriptrun/runner/"
                                    + "IScriptRunner;run()V"))
    private void vhaccelerator$generation(IScriptRunner runner) throws Exception {
        // The method reference hands the real run to OutputIndexGenerations, which becomes
        // responsible for invoking it; if the callback is never called, the scripts do not run.
        // The throws Exception clause lets a runner exception reach executeRun as the direct call
        // would.
        OutputIndexGenerations.run(runner::run);
    }
}
