/*
 * Exposes the ItemStack stored in an implementing ingredient value.
 */
package dev.syrelin.vhaccelerator.backport.modernfix.recipe;

import net.minecraft.world.item.ItemStack;

public interface IngredientItemValueStackView {
    ItemStack vha$getStack();
}
