// Stand-in for CraftTweaker (com.blamejared.crafttweaker.mixin.common.access.recipe.AccessRecipeManager, the accessor CraftTweaker mixes into RecipeManager): only the members the mod uses.
package com.blamejared.crafttweaker.mixin.common.access.recipe;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

// A mixin of the stand-in CraftTweaker's own config (crafttweaker.mixins.json), as in the game, so
// RecipeManager implements it at run time only.
@Mixin(RecipeManager.class)
public interface AccessRecipeManager {
    @Accessor("f_44007_")
    Map<RecipeType<?>, Map<ResourceLocation, Recipe<?>>> crafttweaker$getRecipes();

    @Accessor("f_44007_")
    void crafttweaker$setRecipes(Map<RecipeType<?>, Map<ResourceLocation, Recipe<?>>> recipes);

    @Accessor("f_199900_")
    Map<ResourceLocation, Recipe<?>> crafttweaker$getByName();

    @Accessor("f_199900_")
    void crafttweaker$setByName(Map<ResourceLocation, Recipe<?>> byName);
}
