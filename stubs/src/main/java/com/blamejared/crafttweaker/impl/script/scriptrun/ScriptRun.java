// Stand-in for CraftTweaker (com.blamejared.crafttweaker.impl.script.scriptrun.ScriptRun): only the members the mod uses.
package com.blamejared.crafttweaker.impl.script.scriptrun;

import com.blamejared.crafttweaker.impl.script.scriptrun.runner.IScriptRunner;

public class ScriptRun {
    private final IScriptRunner runner;

    public ScriptRun(IScriptRunner runner) {
        this.runner = runner;
    }

    public void execute() throws Exception {
        ScriptRunManager.INSTANCE.currentRun = this;
        try {
            executeRun();
        } finally {
            ScriptRunManager.INSTANCE.currentRun = null;
        }
    }

    private void executeRun() throws Exception {
        runner.run();
    }
}
