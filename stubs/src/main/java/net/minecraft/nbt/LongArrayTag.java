// Stand-in for Minecraft 1.18.2 (net.minecraft.nbt.LongArrayTag): only the members the mod uses.
package net.minecraft.nbt;

import java.util.Arrays;

public class LongArrayTag implements Tag {
    private final long[] data;

    public LongArrayTag(long[] data) {
        this.data = data;
    }

    public long[] m_128851_() {
        return this.data;
    }

    @Override
    public byte m_7060_() {
        return 12;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LongArrayTag other && Arrays.equals(other.data, this.data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(this.data);
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("[L;");
        // Each long prints without a suffix here, whereas Minecraft writes every element with an L
        // suffix.
        for (int i = 0; i < this.data.length; i++) out.append(i == 0 ? "" : ",").append(this.data[i]);
        return out.append(']').toString();
    }
}
