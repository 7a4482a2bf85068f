// Stand-in for Mojang DataFixerUpper (com.mojang.serialization.Decoder): only the members the mod uses.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.function.Supplier;
import java.util.stream.Stream;

public interface Decoder<A> {
    <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input);

    static <A> MapDecoder<A> unit(Supplier<A> instance) {
        return new MapDecoder<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input) {
                return DataResult.success(instance.get());
            }

            @Override
            public <T> Stream<T> keys(DynamicOps<T> ops) {
                return Stream.empty();
            }
        };
    }
}
