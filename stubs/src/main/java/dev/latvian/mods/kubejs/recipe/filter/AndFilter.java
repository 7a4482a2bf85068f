// Stand-in for KubeJS (dev.latvian.mods.kubejs.recipe.filter.AndFilter): only the members the mod uses.
package dev.latvian.mods.kubejs.recipe.filter;

import dev.latvian.mods.kubejs.recipe.RecipeJS;

import java.util.List;

public class AndFilter implements RecipeFilter {
    public final List<RecipeFilter> list;

    public AndFilter(List<RecipeFilter> list) {
        this.list = list;
    }

    @Override
    public boolean test(RecipeJS recipe) {
        return list.stream().allMatch(filter -> filter.test(recipe));
    }
}
