/*
 * Exposes one boolean query for whether the blacklist is empty.
 */
package dev.syrelin.vhaccelerator.client.compat.jei;

public interface EmptyJeiBlacklist {
    boolean vhaccelerator$isEmpty();
}
