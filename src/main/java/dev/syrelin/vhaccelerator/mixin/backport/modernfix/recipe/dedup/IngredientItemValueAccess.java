/*
 * Accessor interface applied to Ingredient.ItemValue: Mixin generates vha$getItem as a getter for
 * the field named item, which fulfils IngredientItemValueView for any ItemValue cast to it.
 */
package dev.syrelin.vhaccelerator.mixin.backport.modernfix.recipe.dedup;

import dev.syrelin.vhaccelerator.backport.modernfix.recipe.IngredientItemValueView;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Ingredient.ItemValue.class)
public interface IngredientItemValueAccess extends IngredientItemValueView {
    @Override
    @Accessor("item")
    ItemStack vha$getItem();
}
