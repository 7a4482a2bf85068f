// Stand-in for Minecraft 1.18.2 (net.minecraft.world.level.levelgen.NoiseChunk): only the members the mod uses.
package net.minecraft.world.level.levelgen;

import it.unimi.dsi.fastutil.longs.Long2DoubleOpenHashMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.material.MaterialRuleList;

public class NoiseChunk {
    private final Map<DensityFunction, DensityFunction> f_209161_ = new HashMap<>();
    private final DensityFunction finalDensity;
    private final NoiseChunk.BlockStateFiller blockStateRule;

    public NoiseChunk(NoiseRouter router, BlockState defaultBlock) {
        this.finalDensity = router.finalDensity().mapAll(this::m_209213_);
        this.blockStateRule = new MaterialRuleList(List.of(context -> this.finalDensity.m_207386_(context) > 0.0D ? defaultBlock : null));
    }

    public Climate.Sampler cachedClimateSampler(NoiseRouter router) {
        return new Climate.Sampler(router.temperature().mapAll(this::m_209213_), router.humidity().mapAll(this::m_209213_),
                router.continents().mapAll(this::m_209213_), router.erosion().mapAll(this::m_209213_),
                router.depth().mapAll(this::m_209213_), router.ridges().mapAll(this::m_209213_));
    }

    public BlockState getInterpolatedState(DensityFunction.FunctionContext context) {
        return this.blockStateRule.m_207387_(context);
    }

    protected DensityFunction m_209213_(DensityFunction function) {
        return this.f_209161_.computeIfAbsent(function, this::m_209233_);
    }

    protected DensityFunction m_209233_(DensityFunction function) {
        // Only FlatCache markers and the two blend singletons are swapped here; Minecraft also
        // wraps Interpolated, Cache2D, CacheOnce and CacheAllInCell markers, which pass through
        // unchanged in this stub.
        if (function instanceof DensityFunctions.MarkerOrMarked marker && marker.type() == DensityFunctions.Marker.Type.FlatCache) {
            return new NoiseChunk.FlatCache(marker.m_207056_());
        }
        if (function == DensityFunctions.BlendAlpha.INSTANCE) {
            return new NoiseChunk.BlendAlpha();
        }
        if (function == DensityFunctions.BlendOffset.INSTANCE) {
            return new NoiseChunk.BlendOffset();
        }
        return function;
    }

    @FunctionalInterface
    public interface BlockStateFiller {
        BlockState m_207387_(DensityFunction.FunctionContext context);
    }

    static final class FlatCache implements DensityFunction.SimpleFunction {
        private final DensityFunction noiseFiller;
        private final Long2DoubleOpenHashMap values = new Long2DoubleOpenHashMap();

        FlatCache(DensityFunction noiseFiller) {
            this.noiseFiller = noiseFiller;
        }

        @Override
        public double m_207386_(DensityFunction.FunctionContext context) {
            // Any column is cached without bound, so x 13 and z -6 both reuse the sample taken at
            // (12, 0, -8); Minecraft fills a fixed array for the chunk's own columns and samples
            // any other position directly.
            int x = context.m_207115_() & ~3;
            int z = context.m_207113_() & ~3;
            long key = (long) x << 32 | z & 0xFFFFFFFFL;
            if (!this.values.containsKey(key)) {
                this.values.put(key, this.noiseFiller.m_207386_(new DensityFunction.SinglePointContext(x, 0, z)));
            }
            return this.values.get(key);
        }
    }

    static final class BlendAlpha implements DensityFunction.SimpleFunction {
        @Override
        public double m_207386_(DensityFunction.FunctionContext context) {
            return 1.0D;
        }
    }

    static final class BlendOffset implements DensityFunction.SimpleFunction {
        @Override
        public double m_207386_(DensityFunction.FunctionContext context) {
            return 0.0D;
        }
    }
}
