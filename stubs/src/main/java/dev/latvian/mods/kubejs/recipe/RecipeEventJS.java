// Stand-in for KubeJS (dev.latvian.mods.kubejs.recipe.RecipeEventJS): only the members the mod uses.
package dev.latvian.mods.kubejs.recipe;

import com.google.gson.JsonObject;

import dev.latvian.mods.kubejs.recipe.filter.RecipeFilter;
import dev.latvian.mods.kubejs.recipe.minecraft.CustomRecipeJS;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeManager;

public class RecipeEventJS {
    public static final List<Consumer<RecipeEventJS>> SCRIPTS = new ArrayList<>();

    private final List<RecipeJS> originalRecipes = new ArrayList<>();
    private final Set<RecipeJS> removedRecipes = new LinkedHashSet<>();

    public void post(RecipeManager recipeManager, Map<ResourceLocation, JsonObject> jsonMap) {
        for (Map.Entry<ResourceLocation, JsonObject> entry : jsonMap.entrySet()) {
            // Every recipe becomes a CustomRecipeJS whatever its type, unlike KubeJS, which picks
            // the recipe class by the recipe's type.
            originalRecipes.add(new CustomRecipeJS(entry.getKey(), entry.getValue()));
        }
        for (Consumer<RecipeEventJS> script : SCRIPTS) {
            script.accept(this);
        }
        for (RecipeJS recipe : removedRecipes) {
            jsonMap.remove(recipe.id);
        }
    }

    public void forEachRecipe(RecipeFilter filter, Consumer<RecipeJS> consumer) {
        if (filter == RecipeFilter.ALWAYS_TRUE) {
            originalRecipes.forEach(consumer);
        } else if (filter != RecipeFilter.ALWAYS_FALSE) {
            originalRecipes.stream().filter(filter).forEach(consumer);
        }
    }

    public int remove(RecipeFilter filter) {
        int before = removedRecipes.size();
        forEachRecipe(filter, removedRecipes::add);
        return removedRecipes.size() - before;
    }
}
