/*
 * Exposes the ItemStack item held by an implementing ingredient value.
 */
package dev.syrelin.vhaccelerator.backport.modernfix.recipe;

import net.minecraft.world.item.ItemStack;

public interface IngredientItemValueView {
    ItemStack vha$getItem();
}
