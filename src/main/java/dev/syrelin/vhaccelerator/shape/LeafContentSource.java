package dev.syrelin.vhaccelerator.shape;

/**
 * Implemented on the Canary leaf shape classes to expose their box data.
 */
public interface LeafContentSource {
    /** The box content of this shape. */
    long[] vhaccelerator$leafContent();
}
