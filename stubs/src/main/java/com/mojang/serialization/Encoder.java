// Stand-in for Mojang DataFixerUpper (com.mojang.serialization.Encoder): only the members the mod uses.
package com.mojang.serialization;

import java.util.stream.Stream;

public interface Encoder<A> {
    <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix);

    static <A> MapEncoder<A> empty() {
        return new MapEncoder<>() {
            @Override
            public <T> RecordBuilder<T> encode(A input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                return prefix;
            }

            @Override
            public <T> Stream<T> keys(DynamicOps<T> ops) {
                return Stream.empty();
            }
        };
    }
}
