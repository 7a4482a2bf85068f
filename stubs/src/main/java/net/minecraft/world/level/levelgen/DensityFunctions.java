// Stand-in for Minecraft 1.18.2 (net.minecraft.world.level.levelgen.DensityFunctions): only the members the mod uses.
package net.minecraft.world.level.levelgen;

import java.util.function.DoubleBinaryOperator;
import java.util.function.DoubleUnaryOperator;
import net.minecraft.core.Holder;

public final class DensityFunctions {
    private DensityFunctions() {
    }

    public static DensityFunction m_208263_() {
        return new DensityFunctions.Constant(0.0D);
    }

    /**
     * Returns hash noise in [-1, 1) that stays constant within each unit cell, since every
     * coordinate is floored, whereas Minecraft's noise functions sample smooth octave Perlin noise
     * from noise parameters, not a bare seed.
     */
    static double sampleNoise(long seed, double x, double y, double z) {
        long h = seed ^ (long) Math.floor(x) * 0x9E3779B97F4A7C15L ^ (long) Math.floor(y) * 0xC2B2AE3D27D4EB4FL
                ^ (long) Math.floor(z) * 0x165667B19E3779F9L;
        h = (h ^ h >>> 31) * 0xBF58476D1CE4E5B9L;
        h ^= h >>> 29;
        return (h >>> 11) * 0x1.0p-53 * 2.0D - 1.0D;
    }

    public record Constant(double value) implements DensityFunction.SimpleFunction {
        @Override
        public double m_207386_(DensityFunction.FunctionContext context) {
            return this.value;
        }
    }

    public record HolderHolder(Holder<DensityFunction> function) implements DensityFunction {
        @Override
        public double m_207386_(DensityFunction.FunctionContext context) {
            return this.function.m_203334_().m_207386_(context);
        }

        @Override
        public DensityFunction m_207456_(DensityFunction.Visitor visitor) {
            return visitor.apply(new DensityFunctions.HolderHolder(new Holder.Direct<>(this.function.m_203334_().m_207456_(visitor))));
        }
    }

    public interface MarkerOrMarked extends DensityFunction {
        DensityFunctions.Marker.Type type();

        DensityFunction m_207056_();
    }

    public record Marker(DensityFunctions.Marker.Type type, DensityFunction m_207056_) implements DensityFunctions.MarkerOrMarked {
        @Override
        public double m_207386_(DensityFunction.FunctionContext context) {
            return this.m_207056_.m_207386_(context);
        }

        @Override
        public DensityFunction m_207456_(DensityFunction.Visitor visitor) {
            return visitor.apply(new DensityFunctions.Marker(this.type, this.m_207056_.m_207456_(visitor)));
        }

        /**
         * Only FlatCache exists in this stub, whereas Minecraft also has Interpolated, Cache2D,
         * CacheOnce and CacheAllInCell markers.
         */
        public enum Type {
            FlatCache
        }
    }

    public enum BlendAlpha implements DensityFunction.SimpleFunction {
        INSTANCE;

        @Override
        public double m_207386_(DensityFunction.FunctionContext context) {
            return 1.0D;
        }
    }

    public enum BlendOffset implements DensityFunction.SimpleFunction {
        INSTANCE;

        @Override
        public double m_207386_(DensityFunction.FunctionContext context) {
            return 0.0D;
        }
    }

    public record ShiftA(long seed) implements DensityFunction.SimpleFunction {
        @Override
        public double m_207386_(DensityFunction.FunctionContext c) {
            return sampleNoise(this.seed, c.m_207115_() * 0.25D, 0.0D, c.m_207113_() * 0.25D) * 4.0D;
        }
    }

    public record ShiftB(long seed) implements DensityFunction.SimpleFunction {
        @Override
        public double m_207386_(DensityFunction.FunctionContext c) {
            return sampleNoise(this.seed, c.m_207113_() * 0.25D, c.m_207115_() * 0.25D, 0.0D) * 4.0D;
        }
    }

    public static final class EndIslandDensityFunction implements DensityFunction.SimpleFunction {
        @Override
        public double m_207386_(DensityFunction.FunctionContext c) {
            // Only the central island's falloff is computed in this stub, whereas Minecraft also
            // adds outer islands from simplex noise. For example, at x=0, z=0 the height is
            // min(80, 100) = 80, giving (80 - 8) / 128 = 0.5625, and at x=160, z=0 it is 100 - 160
            // = -60, giving -0.53125.
            double distance = Math.sqrt((double) c.m_207115_() * c.m_207115_() + (double) c.m_207113_() * c.m_207113_()) / 8.0D;
            return (Math.max(-100.0D, Math.min(80.0D, 100.0D - distance * 8.0D)) - 8.0D) / 128.0D;
        }
    }

    public record Noise(long seed, double xzScale, double f_208789_) implements DensityFunction.SimpleFunction {
        @Override
        public double m_207386_(DensityFunction.FunctionContext c) {
            return sampleNoise(this.seed, c.m_207115_() * this.xzScale, c.m_207114_() * this.f_208789_, c.m_207113_() * this.xzScale);
        }
    }

    public record ShiftedNoise(DensityFunction f_208924_, DensityFunction f_208925_, DensityFunction f_208926_, double xzScale,
            double f_208928_, long seed) implements DensityFunction {
        @Override
        public double m_207386_(DensityFunction.FunctionContext c) {
            return sampleNoise(this.seed, c.m_207115_() * this.xzScale + this.f_208924_.m_207386_(c),
                    c.m_207114_() * this.f_208928_ + this.f_208925_.m_207386_(c),
                    c.m_207113_() * this.xzScale + this.f_208926_.m_207386_(c));
        }

        @Override
        public DensityFunction m_207456_(DensityFunction.Visitor visitor) {
            return visitor.apply(new DensityFunctions.ShiftedNoise(this.f_208924_.m_207456_(visitor), this.f_208925_.m_207456_(visitor),
                    this.f_208926_.m_207456_(visitor), this.xzScale, this.f_208928_, this.seed));
        }
    }

    public record Mapped(DensityFunctions.Mapped.Type type, DensityFunction f_208655_) implements DensityFunction {
        @Override
        public double m_207386_(DensityFunction.FunctionContext c) {
            return this.type.function.applyAsDouble(this.f_208655_.m_207386_(c));
        }

        @Override
        public DensityFunction m_207456_(DensityFunction.Visitor visitor) {
            return visitor.apply(new DensityFunctions.Mapped(this.type, this.f_208655_.m_207456_(visitor)));
        }

        public enum Type {
            ABS(Math::abs), SQUARE(d -> d * d), CUBE(d -> d * d * d), HALF_NEGATIVE(d -> d > 0.0D ? d : d * 0.5D),
            QUARTER_NEGATIVE(d -> d > 0.0D ? d : d * 0.25D), SQUEEZE(d -> {
                double c = Math.max(-1.0D, Math.min(1.0D, d));
                return c / 2.0D - c * c * c / 24.0D;
            });

            private final DoubleUnaryOperator function;

            Type(DoubleUnaryOperator function) {
                this.function = function;
            }
        }
    }

    public record Clamp(DensityFunction f_208584_, double minValue, double maxValue) implements DensityFunction {
        @Override
        public double m_207386_(DensityFunction.FunctionContext c) {
            return Math.max(this.minValue, Math.min(this.maxValue, this.f_208584_.m_207386_(c)));
        }

        @Override
        public DensityFunction m_207456_(DensityFunction.Visitor visitor) {
            return visitor.apply(new DensityFunctions.Clamp(this.f_208584_.m_207456_(visitor), this.minValue, this.maxValue));
        }
    }

    public record Ap2(DensityFunctions.Ap2.Type type, DensityFunction f_208398_, DensityFunction f_208399_) implements DensityFunction {
        @Override
        public double m_207386_(DensityFunction.FunctionContext c) {
            // Both arguments are always evaluated in this stub. Minecraft's MUL returns 0 without
            // computing the second argument when the first is zero, and its MIN and MAX skip the
            // second argument when the first lies beyond that argument's range, so results can
            // differ when the second argument is NaN.
            return this.type.operator.applyAsDouble(this.f_208398_.m_207386_(c), this.f_208399_.m_207386_(c));
        }

        @Override
        public DensityFunction m_207456_(DensityFunction.Visitor visitor) {
            return visitor.apply(new DensityFunctions.Ap2(this.type, this.f_208398_.m_207456_(visitor), this.f_208399_.m_207456_(visitor)));
        }

        public enum Type {
            ADD(Double::sum), MUL((a, b) -> a * b), MIN(Math::min), MAX(Math::max);

            private final DoubleBinaryOperator operator;

            Type(DoubleBinaryOperator operator) {
                this.operator = operator;
            }
        }
    }

    public record MulOrAdd(DensityFunctions.MulOrAdd.Type type, DensityFunction f_208747_, double argument) implements DensityFunction {
        @Override
        public double m_207386_(DensityFunction.FunctionContext c) {
            double value = this.f_208747_.m_207386_(c);
            return this.type == DensityFunctions.MulOrAdd.Type.MUL ? value * this.argument : value + this.argument;
        }

        @Override
        public DensityFunction m_207456_(DensityFunction.Visitor visitor) {
            return visitor.apply(new DensityFunctions.MulOrAdd(this.type, this.f_208747_.m_207456_(visitor), this.argument));
        }

        public enum Type {
            MUL, ADD
        }
    }

    public record RangeChoice(DensityFunction f_208823_, double minInclusive, double maxExclusive, DensityFunction f_208826_,
            DensityFunction f_208827_) implements DensityFunction {
        @Override
        public double m_207386_(DensityFunction.FunctionContext c) {
            double value = this.f_208823_.m_207386_(c);
            return value >= this.minInclusive && value < this.maxExclusive ? this.f_208826_.m_207386_(c) : this.f_208827_.m_207386_(c);
        }

        @Override
        public DensityFunction m_207456_(DensityFunction.Visitor visitor) {
            return visitor.apply(new DensityFunctions.RangeChoice(this.f_208823_.m_207456_(visitor), this.minInclusive,
                    this.maxExclusive, this.f_208826_.m_207456_(visitor), this.f_208827_.m_207456_(visitor)));
        }
    }

    public record TerrainShaperSpline(DensityFunction f_208995_, DensityFunction f_208996_, DensityFunction f_208997_,
            double minValue, double maxValue) implements DensityFunction {
        @Override
        public double m_207386_(DensityFunction.FunctionContext c) {
            // Combines the three inputs linearly and clamps the result, whereas Minecraft
            // evaluates the terrain shaper's splines on them. For example, inputs 0.4, 0.2 and 1.0
            // give 0.4 - 0.1 + 0.1 = 0.4 before clamping.
            double shaped = this.f_208995_.m_207386_(c) - 0.5D * this.f_208996_.m_207386_(c) + 0.1D * this.f_208997_.m_207386_(c);
            return Math.max(this.minValue, Math.min(this.maxValue, shaped));
        }

        @Override
        public DensityFunction m_207456_(DensityFunction.Visitor visitor) {
            return visitor.apply(new DensityFunctions.TerrainShaperSpline(this.f_208995_.m_207456_(visitor),
                    this.f_208996_.m_207456_(visitor), this.f_208997_.m_207456_(visitor), this.minValue, this.maxValue));
        }
    }
}
