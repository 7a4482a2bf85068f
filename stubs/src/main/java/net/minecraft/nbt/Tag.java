// Stand-in for Minecraft 1.18.2 (net.minecraft.nbt.Tag): only the members the mod uses.
package net.minecraft.nbt;

public interface Tag {
    byte m_7060_();

    default String m_7916_() {
        return this.toString();
    }
}
