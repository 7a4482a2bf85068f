/*
 * Exposes one boolean check for whether no ingredients are hidden.
 */
package dev.syrelin.vhaccelerator.client.compat.jei;

public interface InitialJeiVisibilityFastPath {
    boolean vhaccelerator$hasNoHiddenIngredients();
}
