/*
 * Lets code read the ItemStack held by an Ingredient.ItemValue by casting the value to
 * IngredientItemValueStackView and calling vha$getStack.
 */
package dev.syrelin.vhaccelerator.mixin.backport.modernfix.recipe.elements;

import dev.syrelin.vhaccelerator.backport.modernfix.recipe.IngredientItemValueStackView;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(Ingredient.ItemValue.class)
public abstract class ItemValueStackAccessor implements IngredientItemValueStackView {
	@Shadow
	@Final
	private ItemStack f_43951_;

	@Override
	public ItemStack vha$getStack() {
		// The stack itself is returned, not a copy, so a caller that modifies it changes the
		// ingredient's stack.
		return this.f_43951_;
	}
}
