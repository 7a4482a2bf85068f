// Stand-in for Mojang Brigadier (com.mojang.brigadier.ImmutableStringReader): only the members the mod uses.
package com.mojang.brigadier;

public interface ImmutableStringReader {
    String getString();

    int getCursor();

    boolean canRead();

    char peek();
}
