// Stand-in for LootJS (com.almostreliable.lootjs.kube.LootJSPlugin): only the members the mod uses.
package com.almostreliable.lootjs.kube;

import com.almostreliable.lootjs.filters.ItemFilter;

import dev.latvian.mods.kubejs.item.ItemStackJS;
import dev.latvian.mods.kubejs.item.ingredient.IngredientJS;

public class LootJSPlugin {
    public static ItemFilter itemFilter(Object object) {
        return ofItemFilter(object);
    }

    private static ItemFilter ofItemFilter(Object object) {
        if (object instanceof ItemFilter filter) {
            return filter;
        }
        IngredientJS ingredient = IngredientJS.of(object);
        if (ingredient.isEmpty()) {
            return ItemFilter.NONE;
        }
        return stack -> ingredient.test(ItemStackJS.of(stack));
    }
}
