/*
 * Gives CraftTweaker's RecipeList.removeByRecipeTest a shortcut through IndexedOutputRemovals. The
 * helper gets the recipes map, the byName map and the predicate. If it reports true, the original
 * method is cancelled; otherwise the original body runs unchanged.
 */
package dev.syrelin.vhaccelerator.mixin.compat.crafttweaker.removals;

import com.blamejared.crafttweaker.api.recipe.RecipeList;

import dev.syrelin.vhaccelerator.compat.crafttweaker.removals.IndexedOutputRemovals;

import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Recipe;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = RecipeList.class, remap = false)
public abstract class RecipeListIndexedOutputMixin<T extends Recipe<?>> {
	@Shadow
	@Final
	private Map<ResourceLocation, T> recipes;

	@Shadow
	@Final
	private Map<ResourceLocation, Recipe<?>> byName;

	@Inject(method = "removeByRecipeTest(Ljava/util/function/Predicate;)V", at = @At("HEAD"), cancellable = true)
	private void vhaccelerator$indexedOutput(Predicate<T> predicate, CallbackInfo callback) {
		// A true return skips the original method entirely, so by then the helper must have
		// finished the whole removal itself. A false return means the original still handles the
		// predicate.
		if (IndexedOutputRemovals.tryRemove(recipes, byName, predicate)) callback.cancel();
	}
}
