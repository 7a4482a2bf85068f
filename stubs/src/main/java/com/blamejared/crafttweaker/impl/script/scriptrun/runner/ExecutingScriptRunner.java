// Stand-in for CraftTweaker (com.blamejared.crafttweaker.impl.script.scriptrun.runner.ExecutingScriptRunner): only the members the mod uses.
package com.blamejared.crafttweaker.impl.script.scriptrun.runner;

import org.openzen.zenscript.codemodel.SemanticModule;

public class ExecutingScriptRunner implements IScriptRunner {
    private final SemanticModule module;

    public ExecutingScriptRunner(SemanticModule module) {
        this.module = module;
    }

    @Override
    public void run() {
        executeRunAction(module);
    }

    private void executeRunAction(SemanticModule module) {
        module.statements.forEach(Runnable::run);
    }
}
