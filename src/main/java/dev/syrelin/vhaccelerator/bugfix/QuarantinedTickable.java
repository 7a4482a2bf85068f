package dev.syrelin.vhaccelerator.bugfix;

/**
 * Marks an object whose ticking has been suspended after a recoverable crash.
 * The object stays in the world so an administrator can still inspect or
 * remove it.
 */
public interface QuarantinedTickable {
    /**
     * When true, guarded entity ticks skip the object and count a skipped tick.
     */
    boolean vha$isTickQuarantined();

    void vha$setTickQuarantined(boolean quarantined);
}
