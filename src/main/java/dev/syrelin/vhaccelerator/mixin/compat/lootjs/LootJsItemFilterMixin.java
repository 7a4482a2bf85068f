package dev.syrelin.vhaccelerator.mixin.compat.lootjs;

import dev.syrelin.vhaccelerator.compat.lootjs.LootJsRegexFilters;
import dev.latvian.mods.kubejs.item.ingredient.IngredientJS;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Routes the {@code IngredientJS.isEmpty} check in LootJS's {@code ofItemFilter} through
 * {@link LootJsRegexFilters#isEmpty}.
 *
 * <p>{@code LootJSPlugin} only exists when LootJS is installed; the {@code targets} string and
 * {@code Pseudo} keep this harmless without it, and {@code require = 0} makes it apply only when
 * the target method exists in the installed build.
 */
@Pseudo
@Mixin(targets = "com.almostreliable.lootjs.kube.LootJSPlugin", remap = false)
public abstract class LootJsItemFilterMixin {
    /**
     * With require = 0, a LootJS build whose ofItemFilter has no such call leaves the method
     * untouched.
     */
    @Redirect(
        method = "ofItemFilter(Ljava/lang/Object;)Lcom/almostreliable/lootjs/filters/ItemFilter;",
        at = @At(value = "INVOKE", target = "Ldev/latvian/mods/kubejs/item/ingredient/IngredientJS;isEmpty()Z", remap = false),
        require = 0,
        remap = false
    )
    private static boolean vhaccelerator$regexFilterEmpty(IngredientJS ingredient) {
        // Whatever this returns replaces the original isEmpty result for every ingredient that
        // ofItemFilter checks.
        return LootJsRegexFilters.isEmpty(ingredient);
    }
}
