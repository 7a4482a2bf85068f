/*
 * Exposes an Ingredient's value array and its item stack array through IngredientElementsView, so
 * outside code can read both without reflection.
 */
package dev.syrelin.vhaccelerator.mixin.backport.modernfix.recipe.elements;

import dev.syrelin.vhaccelerator.backport.modernfix.recipe.IngredientElementsView;

import javax.annotation.Nullable;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(Ingredient.class)
public abstract class IngredientElementsAccessor implements IngredientElementsView {
	@Shadow
	@Final
	private Ingredient.Value[] f_43902_;

	@Shadow
	@Nullable
	private ItemStack[] f_43903_;

	@Override
	public Ingredient.Value[] vha$getValues() {
		return this.f_43902_;
	}

	@Override
	@Nullable
	public ItemStack[] vha$getItemStacks() {
		// The stack array is marked nullable, so callers must handle a null return.
		return this.f_43903_;
	}
}
