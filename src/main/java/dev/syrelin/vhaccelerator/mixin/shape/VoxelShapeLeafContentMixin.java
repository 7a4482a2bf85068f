package dev.syrelin.vhaccelerator.mixin.shape;

import dev.syrelin.vhaccelerator.shape.LeafContentSource;

import it.unimi.dsi.fastutil.doubles.DoubleList;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/** Merges {@link LeafContentSource} onto {@link VoxelShape}: builds the content tuple from the shape's per-axis coordinate lists and its reported bounds. */
@Mixin(VoxelShape.class)
public abstract class VoxelShapeLeafContentMixin implements LeafContentSource {

    @Shadow
    protected abstract DoubleList m_7700_(Direction.Axis axis);

    @Shadow
    public abstract double m_83288_(Direction.Axis axis);

    @Shadow
    public abstract double m_83297_(Direction.Axis axis);

    /**
     * Returns the shape's full content tuple: per axis, the coordinate count, the coordinates as raw bits, then min and max.
     */
    @Override
    @SuppressWarnings("ForLoopReplaceableByForEach")
    public long[] vhaccelerator$leafContent() {
        Direction.Axis[] axes = Direction.Axis.values();
        int length = 0;
        // The first pass sizes the array exactly: per axis one count, the coordinates, then min
        // and max. Example: 2 coordinates on each of 3 axes gives 3 × (3 + 2) = 15 longs.
        for (int a = 0; a < axes.length; a++) {
            length += 3 + this.m_7700_(axes[a]).size();
        }

        long[] out = new long[length];
        int idx = 0;
        for (int a = 0; a < axes.length; a++) {
            DoubleList coords = this.m_7700_(axes[a]);
            // The count prefix keeps tuples unambiguous when axes hold different numbers of
            // coordinates.
            out[idx++] = coords.size();
            for (int i = 0; i < coords.size(); i++) {
                // Raw bits keep the sign of zero and NaN bit patterns, so -0.0 and 0.0 give
                // different tuples.
                out[idx++] = Double.doubleToRawLongBits(coords.getDouble(i));
            }

            out[idx++] = Double.doubleToRawLongBits(this.m_83288_(axes[a]));
            out[idx++] = Double.doubleToRawLongBits(this.m_83297_(axes[a]));
        }

        return out;
    }

}
