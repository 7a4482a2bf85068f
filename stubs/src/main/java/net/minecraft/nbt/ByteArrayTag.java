// Stand-in for Minecraft 1.18.2 (net.minecraft.nbt.ByteArrayTag): only the members the mod uses.
package net.minecraft.nbt;

import java.util.Arrays;

public class ByteArrayTag implements Tag {
    private final byte[] data;

    public ByteArrayTag(byte[] data) {
        this.data = data;
    }

    public byte[] m_128227_() {
        return this.data;
    }

    @Override
    public byte m_7060_() {
        return 7;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ByteArrayTag other && Arrays.equals(other.data, this.data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(this.data);
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("[B;");
        // Each byte prints without a suffix here, whereas Minecraft writes every element with a B
        // suffix, as in 1B.
        for (int i = 0; i < this.data.length; i++) out.append(i == 0 ? "" : ",").append(this.data[i]);
        return out.append(']').toString();
    }
}
