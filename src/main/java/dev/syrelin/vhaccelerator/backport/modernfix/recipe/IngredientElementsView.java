/*
 * Reads an Ingredient's Value array and its ItemStack array; the stack array may be null.
 */
package dev.syrelin.vhaccelerator.backport.modernfix.recipe;

import javax.annotation.Nullable;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

public interface IngredientElementsView {
    Ingredient.Value[] vha$getValues();

    @Nullable
    ItemStack[] vha$getItemStacks();
}
