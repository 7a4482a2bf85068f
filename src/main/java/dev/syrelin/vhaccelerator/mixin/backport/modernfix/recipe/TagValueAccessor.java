/*
 * Adds IngredientTagValueView to Ingredient.TagValue, so code holding a TagValue can cast it to
 * that view and read its stored item tag key.
 */
package dev.syrelin.vhaccelerator.mixin.backport.modernfix.recipe;

import dev.syrelin.vhaccelerator.backport.modernfix.recipe.IngredientTagValueView;

import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.Ingredient;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(Ingredient.TagValue.class)
public abstract class TagValueAccessor implements IngredientTagValueView {
    @Shadow
    @Final
    private TagKey<Item> f_43959_;

    @Override
    public TagKey<Item> vha$getTag() {
        // Returns the shadowed final field, so the key is the one fixed when the TagValue was
        // built.
        return this.f_43959_;
    }
}
