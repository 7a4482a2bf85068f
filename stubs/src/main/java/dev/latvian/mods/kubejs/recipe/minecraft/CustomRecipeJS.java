// Stand-in for KubeJS (dev.latvian.mods.kubejs.recipe.minecraft.CustomRecipeJS): only the members the mod uses.
package dev.latvian.mods.kubejs.recipe.minecraft;

import com.google.gson.JsonObject;

import dev.latvian.mods.kubejs.item.ItemStackJS;
import dev.latvian.mods.kubejs.item.ingredient.IngredientJS;
import dev.latvian.mods.kubejs.recipe.RecipeJS;
import dev.latvian.mods.kubejs.server.ServerSettings;

import net.minecraft.resources.ResourceLocation;

public class CustomRecipeJS extends RecipeJS {
    public CustomRecipeJS(ResourceLocation id, JsonObject json) {
        super(id, json);
    }

    @Override
    public boolean hasOutput(IngredientJS ingredient) {
        return super.hasOutput(ingredient) || ServerSettings.instance.useOriginalRecipeForFilters
                && originalRecipe != null && ingredient.test(ItemStackJS.of(originalRecipe.m_8043_()));
    }
}
