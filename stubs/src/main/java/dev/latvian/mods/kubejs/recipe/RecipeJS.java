// Stand-in for KubeJS (dev.latvian.mods.kubejs.recipe.RecipeJS): only the members the mod uses.
package dev.latvian.mods.kubejs.recipe;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.latvian.mods.kubejs.item.ItemStackJS;
import dev.latvian.mods.kubejs.item.ingredient.IngredientJS;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Recipe;

public class RecipeJS {
    public ResourceLocation id;
    public JsonObject json;
    public List<ItemStackJS> outputItems = new ArrayList<>();
    public Recipe<?> originalRecipe;

    public RecipeJS(ResourceLocation id, JsonObject json) {
        this.id = id;
        this.json = json;
        // Only "result" is read, as an id or an {item, count} object (count defaults to 1); KubeJS
        // recipe types parse their own JSON.
        JsonElement result = json.get("result");
        if (result != null && result.isJsonPrimitive()) {
            outputItems.add(ItemStackJS.of(result.getAsString(), 1));
        } else if (result != null && result.isJsonObject()) {
            JsonObject stack = result.getAsJsonObject();
            outputItems.add(ItemStackJS.of(stack.get("item").getAsString(),
                    stack.has("count") ? stack.get("count").getAsInt() : 1));
        }
    }

    public boolean hasOutput(IngredientJS ingredient) {
        for (ItemStackJS stack : outputItems) {
            if (ingredient.test(stack)) {
                return true;
            }
        }
        return false;
    }
}
