/*
 * Declares one method that writes a value at an x, y, z position.
 */
package dev.syrelin.vhaccelerator.worldgen;

public interface UncheckedSectionWriter<T> {

    void vha$setUnchecked(int x, int y, int z, T value);
}
