// Stand-in for CraftTweaker (com.blamejared.crafttweaker.api.recipe.RecipeList): only the members the mod uses.
package com.blamejared.crafttweaker.api.recipe;

import java.util.Iterator;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Recipe;

public class RecipeList<T extends Recipe<?>> {
    private final Map<ResourceLocation, T> recipes;
    private final Map<ResourceLocation, Recipe<?>> byName;

    public RecipeList(Map<ResourceLocation, T> recipes, Map<ResourceLocation, Recipe<?>> byName) {
        this.recipes = recipes;
        this.byName = byName;
    }

    public void removeByRecipeTest(Predicate<T> test) {
        Iterator<Map.Entry<ResourceLocation, T>> iterator = recipes.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<ResourceLocation, T> entry = iterator.next();
            if (test.test(entry.getValue())) {
                byName.remove(entry.getKey());
                iterator.remove();
            }
        }
    }
}
