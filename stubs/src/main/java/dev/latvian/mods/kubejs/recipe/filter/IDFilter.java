// Stand-in for KubeJS (dev.latvian.mods.kubejs.recipe.filter.IDFilter): only the members the mod uses.
package dev.latvian.mods.kubejs.recipe.filter;

import dev.latvian.mods.kubejs.recipe.RecipeJS;

import net.minecraft.resources.ResourceLocation;

public class IDFilter implements RecipeFilter {
    private final ResourceLocation id;

    public IDFilter(ResourceLocation id) {
        this.id = id;
    }

    @Override
    public boolean test(RecipeJS recipe) {
        return id.equals(recipe.id);
    }
}
