// Stand-in for Minecraft 1.18.2 (net.minecraft.nbt.FloatTag): only the members the mod uses.
package net.minecraft.nbt;

public class FloatTag extends NumericTag {
    private final float data;

    public FloatTag(float data) {
        this.data = data;
    }

    public float m_7057_() {
        return this.data;
    }

    @Override
    public Number m_8103_() {
        return this.data;
    }

    @Override
    public byte m_7060_() {
        return 5;
    }
}
