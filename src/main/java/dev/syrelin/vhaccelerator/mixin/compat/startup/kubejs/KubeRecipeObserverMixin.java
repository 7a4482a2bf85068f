/*
 * Brackets two KubeJS recipe-event methods with StartupWorkObserver calls. A HEAD hook calls enter
 * with a phase label and a context object, and a RETURN hook calls exit with the same label, so
 * the observer sees each post run and each forEachRecipe pass as a span. @Pseudo and require = 0
 * let the class and each injection be missing without failing the load.
 */
package dev.syrelin.vhaccelerator.mixin.compat.startup.kubejs;

import dev.syrelin.vhaccelerator.startup.StartupWorkObserver;

import java.util.function.Consumer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Marks RecipeEventJS post-processing and recipe filtering as observed
 * startup phases without replaying or bypassing KubeJS behavior.
 */
@Pseudo
@Mixin(targets = "dev.latvian.mods.kubejs.recipe.RecipeEventJS", remap = false)
public abstract class KubeRecipeObserverMixin {
    /**
     * RETURN hooks fire only when the method returns normally, so if post throws, its enter call
     * gets no matching exit.
     */
    @Inject(method = "post(Lnet/minecraft/world/item/crafting/RecipeManager;Ljava/util/Map;)V",
            at = @At("HEAD"), require = 0)
    private void vha$observeStart0(CallbackInfo ci) {
        StartupWorkObserver.enter("kubejs.recipe.post", this);
    }

    @Inject(method = "post(Lnet/minecraft/world/item/crafting/RecipeManager;Ljava/util/Map;)V",
            at = @At("RETURN"), require = 0)
    private void vha$observeEnd0(CallbackInfo ci) {
        StartupWorkObserver.exit("kubejs.recipe.post");
    }

    @Inject(method = "forEachRecipe(Ldev/latvian/mods/kubejs/recipe/filter/RecipeFilter;Ljava/util/function/Consumer;)V",
            at = @At("HEAD"), require = 0)
    private void vha$observeStart1(@Coerce Object filter, Consumer<?> consumer, CallbackInfo ci) {
        // The filter is taken as a @Coerce Object so no KubeJS type is needed at compile time. It
        // becomes the span's context in place of the event instance.
        StartupWorkObserver.enter("kubejs.recipe.filter", filter);
    }

    @Inject(method = "forEachRecipe(Ldev/latvian/mods/kubejs/recipe/filter/RecipeFilter;Ljava/util/function/Consumer;)V",
            at = @At("RETURN"), require = 0)
    private void vha$observeEnd1(@Coerce Object filter, Consumer<?> consumer, CallbackInfo ci) {
        StartupWorkObserver.exit("kubejs.recipe.filter");
    }
}
