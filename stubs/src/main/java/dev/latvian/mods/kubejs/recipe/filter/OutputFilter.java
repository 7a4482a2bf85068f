// Stand-in for KubeJS (dev.latvian.mods.kubejs.recipe.filter.OutputFilter): only the members the mod uses.
package dev.latvian.mods.kubejs.recipe.filter;

import dev.latvian.mods.kubejs.item.ingredient.IngredientJS;
import dev.latvian.mods.kubejs.recipe.RecipeJS;

public class OutputFilter implements RecipeFilter {
    private final IngredientJS out;

    public OutputFilter(IngredientJS out) {
        this.out = out;
    }

    @Override
    public boolean test(RecipeJS recipe) {
        return recipe.hasOutput(out);
    }
}
