// Stand-in for KubeJS (dev.latvian.mods.kubejs.item.ingredient.IngredientJS): only the members the mod uses.
package dev.latvian.mods.kubejs.item.ingredient;

import dev.latvian.mods.kubejs.item.ItemStackJS;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

public interface IngredientJS {
    boolean test(ItemStackJS stack);

    default boolean isEmpty() {
        return getFirst().isEmpty();
    }

    default ItemStackJS getFirst() {
        for (ItemStackJS stack : getStacks()) {
            if (!stack.isEmpty()) {
                return stack.withCount(getCount());
            }
        }
        return ItemStackJS.EMPTY;
    }

    default Set<ItemStackJS> getStacks() {
        Set<ItemStackJS> set = new LinkedHashSet<>();
        for (ItemStackJS stack : ItemStackJS.getList()) {
            if (test(stack)) {
                set.add(stack.copy());
            }
        }
        return set;
    }

    default int getCount() {
        return 1;
    }

    static IngredientJS of(Object object) {
        if (object instanceof IngredientJS ingredient) {
            return ingredient;
        }
        String text = String.valueOf(object);
        if (text.length() > 1 && text.startsWith("/") && text.endsWith("/")) {
            return new RegexIngredientJS(Pattern.compile(text.substring(1, text.length() - 1)));
        }
        // KubeJS also parses forms such as "#tag" and "@mod"; here every other string is taken as
        // a plain item id.
        return ItemStackJS.of(text, 1);
    }
}
