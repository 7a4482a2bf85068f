/*
 * Static-only helper for reading the left side of an Either; the private constructor blocks
 * instances.
 */
package dev.syrelin.vhaccelerator.backport.modernfix.world;

import com.mojang.datafixers.util.Either;

public final class EitherValueAccess {
    private EitherValueAccess() {
    }

    /**
     * The left value, or null for a right. Both lambdas capture nothing, so the JVM reuses one
     * instance of each and, unlike {@code left().orElse(null)}, no Optional is allocated.
     */
    public static <L, R> L leftOrNull(Either<L, R> either) {
        return either.map(left -> left, right -> null);
    }
}
