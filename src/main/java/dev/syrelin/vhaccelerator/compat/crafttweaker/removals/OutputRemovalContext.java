package dev.syrelin.vhaccelerator.compat.crafttweaker.removals;

/**
 * Synchronous scope for a CraftTweaker item-output removal action. Outside this scope, removals
 * keep CraftTweaker's original linear behavior.
 */
public final class OutputRemovalContext {
    /**
     * An absent value means false; values are removed rather than set to false.
     */
    private static final ThreadLocal<Boolean> ACTIVE = new ThreadLocal<>();
    private static final ThreadLocal<Boolean> SUSPENDED = new ThreadLocal<>();

    private OutputRemovalContext() {}

    public static boolean active() {
        return Boolean.TRUE.equals(ACTIVE.get());
    }

    static boolean indexAllowed() {
        return !Boolean.TRUE.equals(SUSPENDED.get());
    }

    /** Suspends indexing if requested, keeps an existing suspension, and returns the previous state. */
    static boolean suspend(boolean suspend) {
        boolean previous = !indexAllowed();
        // Sticky: a false request never clears an existing suspension.
        if (suspend || previous) SUSPENDED.set(true);
        return previous;
    }

    static void restoreSuspension(boolean previous) {
        if (previous) SUSPENDED.set(true);
        else SUSPENDED.remove();
    }

    static boolean enter(boolean active) {
        boolean previous = active();
        // A non-output action nested inside an output action clears the flag for its own duration.
        if (active) ACTIVE.set(true); else ACTIVE.remove();
        return previous;
    }

    static void restore(boolean previous) {
        if (previous) ACTIVE.set(true); else ACTIVE.remove();
    }
}
