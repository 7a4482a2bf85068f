// Stand-in for Minecraft 1.18.2 (net.minecraft.nbt.DoubleTag): only the members the mod uses.
package net.minecraft.nbt;

public class DoubleTag extends NumericTag {
    private final double data;

    public DoubleTag(double data) {
        this.data = data;
    }

    public double m_7061_() {
        return this.data;
    }

    @Override
    public Number m_8103_() {
        return this.data;
    }

    @Override
    public byte m_7060_() {
        return 6;
    }
}
