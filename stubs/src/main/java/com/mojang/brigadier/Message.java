// Stand-in for Mojang Brigadier (com.mojang.brigadier.Message): only the members the mod uses.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
