// Stand-in for Minecraft 1.18.2 (net.minecraft.nbt.IntArrayTag): only the members the mod uses.
package net.minecraft.nbt;

import java.util.Arrays;

/**
 * Implements only Tag in this stub, while the real class is a collection of int tags, so no list
 * access to its elements exists here.
 */
public class IntArrayTag implements Tag {
    private final int[] data;

    public IntArrayTag(int[] data) {
        this.data = data;
    }

    public int[] m_128648_() {
        return this.data;
    }

    @Override
    public byte m_7060_() {
        return 11;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IntArrayTag other && Arrays.equals(other.data, this.data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(this.data);
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("[I;");
        for (int i = 0; i < this.data.length; i++) out.append(i == 0 ? "" : ",").append(this.data[i]);
        return out.append(']').toString();
    }
}
