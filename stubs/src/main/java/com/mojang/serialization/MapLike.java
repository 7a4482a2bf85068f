// Stand-in for Mojang DataFixerUpper (com.mojang.serialization.MapLike): only the members the mod uses.
package com.mojang.serialization;

public interface MapLike<T> {
    T get(String key);
}
