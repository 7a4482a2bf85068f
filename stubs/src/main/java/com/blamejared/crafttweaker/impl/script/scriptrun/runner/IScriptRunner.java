// Stand-in for CraftTweaker (com.blamejared.crafttweaker.impl.script.scriptrun.runner.IScriptRunner): only the members the mod uses.
package com.blamejared.crafttweaker.impl.script.scriptrun.runner;

public interface IScriptRunner {
    void run() throws Exception;
}
