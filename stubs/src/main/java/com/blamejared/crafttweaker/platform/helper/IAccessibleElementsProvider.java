// Stand-in for CraftTweaker (com.blamejared.crafttweaker.platform.helper.IAccessibleElementsProvider): only the members the mod uses.
package com.blamejared.crafttweaker.platform.helper;

import com.blamejared.crafttweaker.impl.helper.AccessibleElementsProvider;

import net.minecraft.world.item.crafting.RecipeManager;

public interface IAccessibleElementsProvider {
    IAccessibleElementsProvider INSTANCE = new AccessibleElementsProvider();

    RecipeManager recipeManager();

    void recipeManager(RecipeManager manager);
}
