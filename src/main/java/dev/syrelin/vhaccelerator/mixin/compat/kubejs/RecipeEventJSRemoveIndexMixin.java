package dev.syrelin.vhaccelerator.mixin.compat.kubejs;

import dev.syrelin.vhaccelerator.compat.kubejs.KubeJsRecipeIndex;
import dev.latvian.mods.kubejs.recipe.RecipeEventJS;
import dev.latvian.mods.kubejs.recipe.RecipeJS;
import dev.latvian.mods.kubejs.recipe.filter.RecipeFilter;

import java.util.List;
import java.util.function.Consumer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Accelerates KubeJS {@code forEachRecipe} (used by recipe removal and replacement) by answering
 * non-constant filters from a lazily built {@link KubeJsRecipeIndex} once the event holds enough
 * recipes. Whether the consumer is one of the
 * {@link KubeJsRecipeIndex#isInternalConsumer internal} ones is passed on to the index. When the
 * index cannot answer, the original loop runs unchanged.
 */
@Mixin(value = RecipeEventJS.class, remap = false, priority = 900)
public abstract class RecipeEventJSRemoveIndexMixin {
    /**
     * The full recipe list of this event; the index is built from it and its size decides whether
     * the index is used at all.
     */
    @Shadow @Final private List<RecipeJS> originalRecipes;

    /**
     * Built on the first qualifying call and reused for every later forEachRecipe call on the same
     * event.
     */
    @Unique private KubeJsRecipeIndex vhaccelerator$index;

    @Inject(method = "forEachRecipe", at = @At("HEAD"), cancellable = true)
    private void vhaccelerator$answerFromIndex(RecipeFilter filter, Consumer<RecipeJS> consumer,
                                               CallbackInfo ci) {
        // Constant filters and small recipe sets keep the original sequential loop.
        if (filter == RecipeFilter.ALWAYS_TRUE || filter == RecipeFilter.ALWAYS_FALSE
                || originalRecipes.size() < 1024) {
            // For example, 1023 recipes stay on the original loop and 1024 take the index.
            return;
        }
        if (vhaccelerator$index == null) {
            vhaccelerator$index = KubeJsRecipeIndex.forEvent(originalRecipes);
        }
        // false means the index could not answer: fall through to the original loop.
        if (vhaccelerator$index.forEach(filter, consumer, KubeJsRecipeIndex.isInternalConsumer(consumer))) {
            // Cancelling skips the original loop, so the index must already have passed every
            // match to the consumer.
            ci.cancel();
        }
    }
}
