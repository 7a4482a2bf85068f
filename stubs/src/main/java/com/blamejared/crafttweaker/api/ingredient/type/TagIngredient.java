// Stand-in for CraftTweaker (com.blamejared.crafttweaker.api.ingredient.type.TagIngredient): only the members the mod uses.
package com.blamejared.crafttweaker.api.ingredient.type;

import com.blamejared.crafttweaker.api.ingredient.IIngredient;
import com.blamejared.crafttweaker.api.item.IItemStack;

public class TagIngredient implements IIngredient {
    private final IItemStack[] items;

    public TagIngredient(IItemStack... items) {
        this.items = items;
    }

    @Override
    public IItemStack[] getItems() {
        return items.clone();
    }

    @Override
    public boolean matches(IItemStack stack, boolean ignoreDamage) {
        for (IItemStack item : items) {
            if (item.matches(stack, ignoreDamage)) {
                return true;
            }
        }
        return false;
    }
}
