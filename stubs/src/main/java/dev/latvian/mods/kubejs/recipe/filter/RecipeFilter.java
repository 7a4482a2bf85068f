// Stand-in for KubeJS (dev.latvian.mods.kubejs.recipe.filter.RecipeFilter): only the members the mod uses.
package dev.latvian.mods.kubejs.recipe.filter;

import dev.latvian.mods.kubejs.recipe.RecipeJS;

import java.util.function.Predicate;

public interface RecipeFilter extends Predicate<RecipeJS> {
    RecipeFilter ALWAYS_TRUE = recipe -> true;
    RecipeFilter ALWAYS_FALSE = recipe -> false;

    @Override
    boolean test(RecipeJS recipe);
}
