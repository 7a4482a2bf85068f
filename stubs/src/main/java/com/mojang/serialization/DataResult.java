// Stand-in for Mojang DataFixerUpper (com.mojang.serialization.DataResult): only the members the mod uses.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Function;

public final class DataResult<R> {
    private final R result;
    private final String error;

    private DataResult(R result, String error) {
        this.result = result;
        this.error = error;
    }

    public static <R> DataResult<R> success(R result) {
        return new DataResult<>(result, null);
    }

    public static <R> DataResult<R> error(String message) {
        return new DataResult<>(null, message);
    }

    public Optional<R> result() {
        return Optional.ofNullable(this.error == null ? this.result : null);
    }

    /**
     * Gives the bare message, unlike DataFixerUpper, whose error() gives an object holding the
     * message and any partial result.
     */
    public Optional<String> error() {
        return Optional.ofNullable(this.error);
    }

    public <T> DataResult<T> map(Function<? super R, ? extends T> function) {
        return this.error == null ? success(function.apply(this.result)) : error(this.error);
    }

    public <T> DataResult<T> flatMap(Function<? super R, DataResult<T>> function) {
        return this.error == null ? function.apply(this.result) : error(this.error);
    }

    @Override
    public String toString() {
        return this.error == null ? "DataResult.Success[" + this.result + "]" : "DataResult.Error['" + this.error + "']";
    }
}
