// Stand-in for Minecraft 1.18.2 (net.minecraft.core.QuartPos): only the members the mod uses.
package net.minecraft.core;

public final class QuartPos {
    private QuartPos() {
    }

    public static int m_175402_(int quart) {
        return quart << 2;
    }

    public static int m_175406_(int quart) {
        return quart >> 2;
    }
}
