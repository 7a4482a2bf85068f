// Stand-in for Minecraft 1.18.2 (net.minecraft.world.phys.shapes.VoxelShape): only the members the mod uses.
package net.minecraft.world.phys.shapes;

import it.unimi.dsi.fastutil.doubles.DoubleList;
import java.util.BitSet;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

/**
 * Concrete here, holding per-axis cell edges and a filled-cell bit set, whereas the game's
 * VoxelShape is abstract and delegates to a discrete shape.
 */
public class VoxelShape {
    final DoubleList[] coords;
    final BitSet filled;

    VoxelShape(DoubleList xs, DoubleList ys, DoubleList zs, BitSet filled) {
        this.coords = new DoubleList[] {xs, ys, zs};
        this.filled = filled;
    }

    int cells(int axis) {
        return this.coords[axis].size() - 1;
    }

    boolean isFull(int x, int y, int z) {
        return this.filled.get((x * cells(1) + y) * cells(2) + z);
    }

    private int cellIndex(int bit, int axis) {
        int ny = cells(1);
        int nz = cells(2);
        return axis == 0 ? bit / (ny * nz) : axis == 1 ? bit / nz % ny : bit % nz;
    }

    protected DoubleList m_7700_(Direction.Axis axis) {
        return this.coords[axis.ordinal()];
    }

    public boolean m_83281_() {
        return this.filled.isEmpty();
    }

    public double m_83288_(Direction.Axis axis) {
        int a = axis.ordinal();
        int min = Integer.MAX_VALUE;
        for (int bit = this.filled.nextSetBit(0); bit >= 0; bit = this.filled.nextSetBit(bit + 1)) {
            min = Math.min(min, cellIndex(bit, a));
        }
        return min == Integer.MAX_VALUE ? Double.POSITIVE_INFINITY : this.coords[a].getDouble(min);
    }

    public double m_83297_(Direction.Axis axis) {
        int a = axis.ordinal();
        int max = -1;
        for (int bit = this.filled.nextSetBit(0); bit >= 0; bit = this.filled.nextSetBit(bit + 1)) {
            max = Math.max(max, cellIndex(bit, a));
        }
        return max < 0 ? Double.NEGATIVE_INFINITY : this.coords[a].getDouble(max + 1);
    }

    public AABB m_83215_() {
        if (m_83281_()) {
            throw new UnsupportedOperationException("No bounds for empty shape.");
        }
        Direction.Axis[] axes = Direction.Axis.values();
        return new AABB(m_83288_(axes[0]), m_83288_(axes[1]), m_83288_(axes[2]),
                m_83297_(axes[0]), m_83297_(axes[1]), m_83297_(axes[2]));
    }
}
