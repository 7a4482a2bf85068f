// Stand-in for Mojang DataFixerUpper (com.mojang.datafixers.util.Either): only the members the mod uses.
package com.mojang.datafixers.util;

import java.util.Optional;
import java.util.function.Function;

public abstract class Either<L, R> {
    private Either() {
    }

    public abstract Optional<L> left();

    public abstract <T> T map(Function<? super L, ? extends T> onLeft, Function<? super R, ? extends T> onRight);

    public static <L, R> Either<L, R> left(L value) {
        // Unlike DataFixerUpper's Left and Right, these have no equals, hashCode or toString, so
        // Eithers of equal values differ.
        return new Either<>() {
            @Override
            public Optional<L> left() {
                return Optional.of(value);
            }

            @Override
            public <T> T map(Function<? super L, ? extends T> onLeft, Function<? super R, ? extends T> onRight) {
                return onLeft.apply(value);
            }
        };
    }

    public static <L, R> Either<L, R> right(R value) {
        return new Either<>() {
            @Override
            public Optional<L> left() {
                return Optional.empty();
            }

            @Override
            public <T> T map(Function<? super L, ? extends T> onLeft, Function<? super R, ? extends T> onRight) {
                return onRight.apply(value);
            }
        };
    }
}
