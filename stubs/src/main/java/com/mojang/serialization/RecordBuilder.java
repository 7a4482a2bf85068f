// Stand-in for Mojang DataFixerUpper (com.mojang.serialization.RecordBuilder): only the members the mod uses.
package com.mojang.serialization;

public interface RecordBuilder<T> {
    RecordBuilder<T> add(String key, DataResult<T> value);

    DataResult<T> build(T prefix);
}
