/*
 * Exposes the item TagKey held by an implementing ingredient value.
 */
package dev.syrelin.vhaccelerator.backport.modernfix.recipe;

import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

public interface IngredientTagValueView {
    TagKey<Item> vha$getTag();
}
