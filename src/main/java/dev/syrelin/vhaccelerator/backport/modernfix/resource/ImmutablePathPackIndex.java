package dev.syrelin.vhaccelerator.backport.modernfix.resource;

/** Index of a pack's file paths. */
public interface ImmutablePathPackIndex {
    /** Builds the index now, ahead of its first lookup. */
    void prewarm();
}
