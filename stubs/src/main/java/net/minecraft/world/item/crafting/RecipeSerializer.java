// Stand-in for Minecraft 1.18.2 (net.minecraft.world.item.crafting.RecipeSerializer): only the members the mod uses.
package net.minecraft.world.item.crafting;

import net.minecraft.core.Registry;
import net.minecraft.network.FriendlyByteBuf;

public interface RecipeSerializer<T extends Recipe<?>> {
    RecipeSerializer<ShapedRecipe> f_44076_ = register("crafting_shaped", (buffer, recipe) -> {
        buffer.m_130130_(recipe.m_44220_());
        buffer.m_130130_(recipe.m_44221_());
        buffer.m_130072_(recipe.m_6076_(), 32767);
        recipe.m_7527_().forEach(ingredient -> ingredient.m_43923_(buffer));
        Ingredient.writeStack(buffer, recipe.m_8043_());
    });
    RecipeSerializer<ShapelessRecipe> f_44077_ = register("crafting_shapeless", (buffer, recipe) -> {
        buffer.m_130072_(recipe.m_6076_(), 32767);
        buffer.m_130130_(recipe.m_7527_().size());
        recipe.m_7527_().forEach(ingredient -> ingredient.m_43923_(buffer));
        Ingredient.writeStack(buffer, recipe.m_8043_());
    });
    RecipeSerializer<SmeltingRecipe> f_44091_ = register("smelting", AbstractCookingRecipe::write);
    RecipeSerializer<BlastingRecipe> f_44092_ = register("blasting", AbstractCookingRecipe::write);
    RecipeSerializer<SmokingRecipe> f_44093_ = register("smoking", AbstractCookingRecipe::write);
    RecipeSerializer<CampfireCookingRecipe> f_44094_ = register("campfire_cooking", AbstractCookingRecipe::write);
    RecipeSerializer<StonecutterRecipe> f_44095_ = register("stonecutting", (buffer, recipe) -> {
        buffer.m_130072_(recipe.m_6076_(), 32767);
        recipe.m_7527_().get(0).m_43923_(buffer);
        Ingredient.writeStack(buffer, recipe.m_8043_());
    });

    /**
     * Only a write method here; Minecraft's serializer also declares fromJson and fromNetwork to
     * read recipes back.
     */
    void m_6178_(FriendlyByteBuf buffer, T recipe);

    static <S extends RecipeSerializer<T>, T extends Recipe<?>> S register(String id, S serializer) {
        return Registry.register(Registry.f_122865_, id, serializer);
    }
}
