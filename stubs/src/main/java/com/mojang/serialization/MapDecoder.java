// Stand-in for Mojang DataFixerUpper (com.mojang.serialization.MapDecoder): only the members the mod uses.
package com.mojang.serialization;

import java.util.stream.Stream;

public interface MapDecoder<A> {
    <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input);

    <T> Stream<T> keys(DynamicOps<T> ops);
}
