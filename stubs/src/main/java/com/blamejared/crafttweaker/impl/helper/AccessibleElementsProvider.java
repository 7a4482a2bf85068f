// Stand-in for CraftTweaker (com.blamejared.crafttweaker.impl.helper.AccessibleElementsProvider): only the members the mod uses.
package com.blamejared.crafttweaker.impl.helper;

import com.blamejared.crafttweaker.platform.helper.IAccessibleElementsProvider;

import net.minecraft.world.item.crafting.RecipeManager;

public class AccessibleElementsProvider implements IAccessibleElementsProvider {
    private RecipeManager recipeManager;

    @Override
    public RecipeManager recipeManager() {
        return recipeManager;
    }

    @Override
    public void recipeManager(RecipeManager manager) {
        this.recipeManager = manager;
    }
}
