// Stand-in for CraftTweaker (com.blamejared.crafttweaker.api.ingredient.IIngredient): only the members the mod uses.
package com.blamejared.crafttweaker.api.ingredient;

import com.blamejared.crafttweaker.api.item.IItemStack;

public interface IIngredient {
    boolean matches(IItemStack stack, boolean ignoreDamage);

    IItemStack[] getItems();

    default boolean matches(IItemStack stack) {
        return matches(stack, false);
    }
}
