/*
 * Implementers are asked to drop the given IngredientItemStacksSoftReference they hold.
 */
package dev.syrelin.vhaccelerator.backport.modernfix.recipe;

public interface IngredientExpansionCacheOwner {
    void vha$clearExpansionReference(IngredientItemStacksSoftReference reference);
}
