// Stand-in for CraftTweaker (com.blamejared.crafttweaker.mixin.common.access.recipe.AccessRecipeManager, the accessor CraftTweaker mixes into RecipeManager): only the members the mod uses.
package com.blamejared.crafttweaker.mixin.common.access.recipe;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;

public interface AccessRecipeManager {
    Map<RecipeType<?>, Map<ResourceLocation, Recipe<?>>> crafttweaker$getRecipes();

    void crafttweaker$setRecipes(Map<RecipeType<?>, Map<ResourceLocation, Recipe<?>>> recipes);

    Map<ResourceLocation, Recipe<?>> crafttweaker$getByName();

    void crafttweaker$setByName(Map<ResourceLocation, Recipe<?>> byName);
}
