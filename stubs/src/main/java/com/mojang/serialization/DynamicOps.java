// Stand-in for Mojang DataFixerUpper (com.mojang.serialization.DynamicOps): only the members the mod uses.
package com.mojang.serialization;

public interface DynamicOps<T> {
    T empty();

    T createString(String value);

    DataResult<String> getStringValue(T input);

    DataResult<MapLike<T>> getMap(T input);

    RecordBuilder<T> mapBuilder();
}
