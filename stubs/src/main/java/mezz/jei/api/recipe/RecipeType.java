// Stand-in for JEI (mezz.jei.api.recipe.RecipeType): only the members the mod uses.
package mezz.jei.api.recipe;

import net.minecraft.resources.ResourceLocation;

public record RecipeType<T>(ResourceLocation uid, Class<? extends T> recipeClass) {
}
