// Stand-in for KubeJS (dev.latvian.mods.kubejs.recipe.filter.OrFilter): only the members the mod uses.
package dev.latvian.mods.kubejs.recipe.filter;

import dev.latvian.mods.kubejs.recipe.RecipeJS;

import java.util.List;

public class OrFilter implements RecipeFilter {
    public final List<RecipeFilter> list;

    public OrFilter(List<RecipeFilter> list) {
        this.list = list;
    }

    @Override
    public boolean test(RecipeJS recipe) {
        return list.stream().anyMatch(filter -> filter.test(recipe));
    }
}
