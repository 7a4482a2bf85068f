// Stand-in for Minecraft 1.18.2 (net.minecraft.core.Vec3i): only the members the mod uses.
package net.minecraft.core;

public class Vec3i {
    protected int f_123285_;
    protected int f_123286_;
    protected int f_123289_;

    public Vec3i(int x, int y, int z) {
        this.f_123285_ = x;
        this.f_123286_ = y;
        this.f_123289_ = z;
    }

    public int m_123341_() {
        return this.f_123285_;
    }

    public int m_123342_() {
        return this.f_123286_;
    }

    public int m_123343_() {
        return this.f_123289_;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Vec3i)) return false;
        Vec3i v = (Vec3i) o;
        if (this.m_123341_() != v.m_123341_()) return false;
        if (this.m_123342_() != v.m_123342_()) return false;
        if (this.m_123343_() != v.m_123343_()) return false;
        return true;
    }

    @Override
    public int hashCode() {
        return (this.m_123342_() + this.m_123343_() * 31) * 31 + this.m_123341_();
    }

    @Override
    public String toString() {
        // The game prints the class name with named fields, such as BlockPos{x=1, y=2, z=3}.
        return "[" + this.m_123341_() + ", " + this.m_123342_() + ", " + this.m_123343_() + "]";
    }
}
