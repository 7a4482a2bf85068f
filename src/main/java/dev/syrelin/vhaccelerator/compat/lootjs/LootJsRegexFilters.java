/*
 * Answers IngredientJS emptiness for the mixin named by MIXIN, scanning the ItemStackJS list
 * directly only for instances of exactly RegexIngredientJS while CompatMixinGroups allows that
 * mixin, and otherwise deferring to the ingredient's own isEmpty.
 */
package dev.syrelin.vhaccelerator.compat.lootjs;

import dev.syrelin.vhaccelerator.compat.CompatMixinGroups;
import dev.latvian.mods.kubejs.item.ItemStackJS;
import dev.latvian.mods.kubejs.item.ingredient.IngredientJS;
import dev.latvian.mods.kubejs.item.ingredient.RegexIngredientJS;

import java.util.List;

/**
 * Emptiness check for plain RegexIngredientJS ingredients that stops at the first matching stack.
 */
public final class LootJsRegexFilters {
  public static final String MIXIN =
      "dev.syrelin.vhaccelerator.mixin.compat.lootjs.LootJsItemFilterMixin";

  private LootJsRegexFilters() {}

  public static boolean isEmpty(IngredientJS ingredient) {
    if (ingredient == null
        || ingredient.getClass() != RegexIngredientJS.class
        || !CompatMixinGroups.activationAllowed(MIXIN)) {
      // A null ingredient counts as empty; subclasses of RegexIngredientJS and other ingredient
      // types use their own isEmpty.
      return ingredient == null || ingredient.isEmpty();
    }
    boolean empty;
    try {
      // On a RuntimeException or LinkageError the ingredient's own isEmpty decides and the
      // optimization use is not recorded.
      empty = noMatch(ingredient, ItemStackJS.getList());
    } catch (RuntimeException | LinkageError failure) {
      return ingredient.isEmpty();
    }
    CompatMixinGroups.recordOptimizationUse(MIXIN);
    return empty;
  }

  /**
   * Returns false at the first stack the ingredient accepts and true for an empty list.
   */
  static boolean noMatch(IngredientJS ingredient, List<ItemStackJS> stacks) {
    for (ItemStackJS stack : stacks) {
      if (ingredient.test(stack)) {
        return false;
      }
    }
    return true;
  }
}
