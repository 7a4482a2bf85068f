// Stand-in for Minecraft 1.18.2 (net.minecraft.world.phys.shapes.Shapes): only the members the mod uses.
package net.minecraft.world.phys.shapes;

import it.unimi.dsi.fastutil.doubles.DoubleArrayList;
import it.unimi.dsi.fastutil.doubles.DoubleList;
import java.util.Arrays;
import java.util.BitSet;
import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(DoubleArrayList.wrap(new double[] {0.0D}),
            DoubleArrayList.wrap(new double[] {0.0D}), DoubleArrayList.wrap(new double[] {0.0D}), new BitSet());
    private static final VoxelShape BLOCK = box(0.0D, 0.0D, 0.0D, 1.0D, 1.0D, 1.0D);
    public static final VoxelShape f_83036_ = box(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY,
            Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);

    private Shapes() {
    }

    public static VoxelShape m_83040_() {
        return EMPTY;
    }

    public static VoxelShape m_83144_() {
        return BLOCK;
    }

    private static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        if (x2 - x1 < 1.0E-7D || y2 - y1 < 1.0E-7D || z2 - z1 < 1.0E-7D) {
            return EMPTY;
        }
        if (BLOCK != null && x1 == 0.0D && y1 == 0.0D && z1 == 0.0D && x2 == 1.0D && y2 == 1.0D && z2 == 1.0D) {
            return BLOCK;
        }
        BitSet one = new BitSet();
        one.set(0);
        return new VoxelShape(DoubleArrayList.wrap(new double[] {x1, x2}), DoubleArrayList.wrap(new double[] {y1, y2}),
                DoubleArrayList.wrap(new double[] {z1, z2}), one);
    }

    public static VoxelShape m_83064_(AABB box) {
        return box(box.f_82288_, box.f_82289_, box.f_82290_, box.f_82291_, box.f_82292_, box.f_82293_);
    }

    public static VoxelShape create(AABB box) {
        return m_83064_(box);
    }

    /**
     * The result keeps every cell of the merged grid and is never optimized, unlike Minecraft's
     * join, which optimizes it; so here this gives the same shape as joinUnoptimized.
     */
    public static VoxelShape m_83148_(VoxelShape first, VoxelShape second, BooleanOp op) {
        if (op.m_82700_(false, false)) {
            throw new IllegalArgumentException();
        }
        if (first == second) {
            return op.m_82700_(true, true) ? first : EMPTY;
        }
        DoubleList[] merged = new DoubleList[3];
        int[][] inFirst = new int[3][];
        int[][] inSecond = new int[3][];
        for (int axis = 0; axis < 3; axis++) {
            merged[axis] = merge(first.coords[axis], second.coords[axis]);
            inFirst[axis] = cellsOf(merged[axis], first.coords[axis]);
            inSecond[axis] = cellsOf(merged[axis], second.coords[axis]);
        }
        int nx = merged[0].size() - 1;
        int ny = merged[1].size() - 1;
        int nz = merged[2].size() - 1;
        BitSet filled = new BitSet();
        for (int x = 0; x < nx; x++) {
            for (int y = 0; y < ny; y++) {
                for (int z = 0; z < nz; z++) {
                    if (op.m_82700_(full(first, inFirst, x, y, z), full(second, inSecond, x, y, z))) {
                        filled.set((x * ny + y) * nz + z);
                    }
                }
            }
        }
        return new VoxelShape(merged[0], merged[1], merged[2], filled);
    }

    public static VoxelShape joinUnoptimized(VoxelShape first, VoxelShape second, BooleanOp op) {
        return m_83148_(first, second, op);
    }

    public static boolean m_83157_(VoxelShape first, VoxelShape second, BooleanOp op) {
        return !m_83148_(first, second, op).m_83281_();
    }

    public static boolean joinIsNotEmpty(VoxelShape first, VoxelShape second, BooleanOp op) {
        return m_83157_(first, second, op);
    }

    private static boolean full(VoxelShape shape, int[][] cells, int x, int y, int z) {
        return cells[0][x] >= 0 && cells[1][y] >= 0 && cells[2][z] >= 0 && shape.isFull(cells[0][x], cells[1][y], cells[2][z]);
    }

    private static DoubleList merge(DoubleList a, DoubleList b) {
        double[] all = new double[a.size() + b.size()];
        a.getElements(0, all, 0, a.size());
        b.getElements(0, all, a.size(), b.size());
        Arrays.sort(all);
        DoubleArrayList out = new DoubleArrayList(all.length);
        for (double d : all) {
            if (out.isEmpty() || out.getDouble(out.size() - 1) != d) {
                out.add(d);
            }
        }
        return out;
    }

    private static int[] cellsOf(DoubleList merged, DoubleList own) {
        int[] out = new int[merged.size() - 1];
        int j = 0;
        for (int i = 0; i < out.length; i++) {
            while (j < own.size() - 1 && own.getDouble(j + 1) <= merged.getDouble(i)) {
                j++;
            }
            out[i] = j < own.size() - 1 && own.getDouble(j) <= merged.getDouble(i) ? j : -1;
        }
        return out;
    }
}
