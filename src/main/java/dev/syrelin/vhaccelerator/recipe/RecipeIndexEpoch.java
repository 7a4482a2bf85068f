/*
 * Keeps one process-wide counter, starting at 1 and only increasing; invalidate bumps it so tables
 * built earlier fail isValidFor against current().
 */
package dev.syrelin.vhaccelerator.recipe;

import java.util.concurrent.atomic.AtomicLong;

public final class RecipeIndexEpoch {
    private static final AtomicLong EPOCH = new AtomicLong(1L);

    private RecipeIndexEpoch() {}

    public static long current() {
        return EPOCH.get();
    }

    public static void invalidate() {
        EPOCH.incrementAndGet();
        RecipeIndexMetrics.recordInvalidation();
    }
}
