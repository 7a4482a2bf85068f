// Stand-in for Mojang DataFixerUpper (com.mojang.serialization.MapEncoder): only the members the mod uses.
package com.mojang.serialization;

import java.util.stream.Stream;

public interface MapEncoder<A> {
    <T> RecordBuilder<T> encode(A input, DynamicOps<T> ops, RecordBuilder<T> prefix);

    <T> Stream<T> keys(DynamicOps<T> ops);
}
