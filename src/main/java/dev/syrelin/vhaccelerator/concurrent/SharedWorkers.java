/*
 * Sizes the mod's background worker pools from the processor count.
 */
package dev.syrelin.vhaccelerator.concurrent;

/** The worker budget that the mod's own background pools share. */
public final class SharedWorkers {
    private SharedWorkers() {
    }

    /** One core is left to the server or render thread; at least one worker is always allowed. */
    public static Budget budget() {
        // Eight processors give 7 workers; one processor gives max(1, 0), so 1.
        return new Budget(Math.max(1, Runtime.getRuntime().availableProcessors() - 1));
    }

    public record Budget(int compute) {
    }
}
