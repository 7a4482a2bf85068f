// Stand-in for CraftTweaker (com.blamejared.crafttweaker.api.action.base.IAction): only the members the mod uses.
package com.blamejared.crafttweaker.api.action.base;

public interface IAction {
    void apply();
}
