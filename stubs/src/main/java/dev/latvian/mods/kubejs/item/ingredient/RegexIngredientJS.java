// Stand-in for KubeJS (dev.latvian.mods.kubejs.item.ingredient.RegexIngredientJS): only the members the mod uses.
package dev.latvian.mods.kubejs.item.ingredient;

import dev.latvian.mods.kubejs.item.ItemStackJS;

import java.util.regex.Pattern;

public class RegexIngredientJS implements IngredientJS {
    private final Pattern pattern;

    public RegexIngredientJS(Pattern pattern) {
        this.pattern = pattern;
    }

    @Override
    public boolean test(ItemStackJS stack) {
        return !stack.isEmpty() && pattern.matcher(stack.getId()).find();
    }
}
