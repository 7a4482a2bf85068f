// Stand-in for CraftTweaker (com.blamejared.crafttweaker.impl.script.scriptrun.ScriptRunManager): only the members the mod uses.
package com.blamejared.crafttweaker.impl.script.scriptrun;

import com.blamejared.crafttweaker.api.action.base.IAction;

public class ScriptRunManager {
    public static final ScriptRunManager INSTANCE = new ScriptRunManager();

    ScriptRun currentRun;

    public void applyAction(IAction action) {
        if (currentRun == null) {
            throw new IllegalStateException("Actions can only be applied during a script run");
        }
        applyActionInRun(action);
    }

    private void applyActionInRun(IAction action) {
        action.apply();
    }
}
