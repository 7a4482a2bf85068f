// Stand-in for Minecraft 1.18.2 (net.minecraft.nbt.NumericTag): only the members the mod uses.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    private static final String SUFFIXES = "bs_Lfd";

    public abstract Number m_8103_();

    static NumericTag of(byte id, Number value) {
        return new NumericTag() {
            @Override
            public Number m_8103_() {
                return value;
            }

            @Override
            public byte m_7060_() {
                return id;
            }
        };
    }

    @Override
    public boolean equals(Object o) {
        // Number.equals makes NaN equal itself and 0.0 differ from -0.0, unlike the real float and
        // double tags, which compare with ==.
        return o instanceof NumericTag other && other.m_7060_() == this.m_7060_() && other.m_8103_().equals(this.m_8103_());
    }

    @Override
    public int hashCode() {
        return this.m_8103_().hashCode();
    }

    @Override
    public String toString() {
        return this.m_7060_() == 3 ? this.m_8103_().toString() : this.m_8103_() + SUFFIXES.substring(this.m_7060_() - 1, this.m_7060_());
    }
}
