/*
 * Adds a typed recipe along with per-ingredient lists of exact-match key strings.
 */
package dev.syrelin.vhaccelerator.client.compat.jei.v9;

import java.util.List;

import mezz.jei.api.recipe.RecipeType;

public interface RecipeMapIndexAccess {
    <T> void vhaccelerator$addIndexedRecipe(RecipeType<T> recipeType, T recipe, List<List<String>> ingredientExactMatchKeys);
}
