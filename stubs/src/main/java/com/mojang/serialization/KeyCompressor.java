// Stand-in for Mojang DataFixerUpper (com.mojang.serialization.KeyCompressor): only the members the mod uses.
package com.mojang.serialization;

import java.util.List;
import java.util.stream.Stream;

public final class KeyCompressor<T> {
    private final List<T> keys;

    public KeyCompressor(Stream<T> keys) {
        this.keys = keys.toList();
    }

    public int compress(T key) {
        return this.keys.indexOf(key);
    }
}
