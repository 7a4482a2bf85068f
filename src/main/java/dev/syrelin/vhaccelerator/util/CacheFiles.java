/*
 * Holds one shared constant, the ".tmp" suffix; the class cannot be instantiated.
 */
package dev.syrelin.vhaccelerator.util;

public final class CacheFiles {
    public static final String TEMP_SUFFIX = ".tmp";

    private CacheFiles() {
    }
}
