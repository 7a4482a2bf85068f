/*
 * Accepts a mutation Runnable to defer, returning a boolean result.
 */
package dev.syrelin.vhaccelerator.client.compat.jei;

public interface DeferredIngredientMutations {
    boolean vhaccelerator$deferIngredientMutation(Runnable mutation);
}
