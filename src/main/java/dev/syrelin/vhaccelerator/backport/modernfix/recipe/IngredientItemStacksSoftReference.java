package dev.syrelin.vhaccelerator.backport.modernfix.recipe;

/** A softly held ingredient expansion that its owner can release. */
public interface IngredientItemStacksSoftReference {
}
