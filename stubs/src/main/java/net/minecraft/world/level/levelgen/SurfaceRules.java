// Stand-in for Minecraft 1.18.2 (net.minecraft.world.level.levelgen.SurfaceRules): only the members the mod uses.
package net.minecraft.world.level.levelgen;

import com.google.common.base.Suppliers;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;

public class SurfaceRules {
    public static SurfaceRules.RuleSource state(BlockState state) {
        return context -> (x, y, z) -> state;
    }

    public static SurfaceRules.RuleSource sequence(SurfaceRules.RuleSource... sources) {
        return context -> new SurfaceRules.SequenceRule(Arrays.stream(sources).map(source -> source.apply(context)).toList());
    }

    public interface SurfaceRule {
        BlockState m_183550_(int x, int y, int z);
    }

    public interface RuleSource extends Function<SurfaceRules.Context, SurfaceRules.SurfaceRule> {
    }

    public static final class SequenceRule implements SurfaceRules.SurfaceRule {
        private final List<SurfaceRules.SurfaceRule> f_189685_;

        public SequenceRule(List<SurfaceRules.SurfaceRule> rules) {
            this.f_189685_ = rules;
        }

        @Override
        public BlockState m_183550_(int x, int y, int z) {
            for (SurfaceRules.SurfaceRule rule : this.f_189685_) {
                BlockState state = rule.m_183550_(x, y, z);
                if (state != null) {
                    return state;
                }
            }
            return null;
        }
    }

    /**
     * Takes only a biome getter; Minecraft's Context also takes the surface system, chunk, noise
     * chunk and generation context.
     */
    public static final class Context {
        private long f_189553_;
        private int f_189557_;
        private int f_189558_;
        private int f_189559_;
        private int f_189560_;
        private Supplier<Holder<Biome>> f_189555_;
        private final Function<BlockPos, Holder<Biome>> f_189542_;
        private final BlockPos.MutableBlockPos f_189554_ = new BlockPos.MutableBlockPos();

        public Context(Function<BlockPos, Holder<Biome>> biomeGetter) {
            this.f_189542_ = biomeGetter;
        }

        public void m_189576_(int stoneDepthAbove, int stoneDepthBelow, int waterHeight, int blockX, int blockY, int blockZ) {
            this.f_189553_++;
            this.f_189555_ = Suppliers.memoize(() -> this.f_189542_.apply(this.f_189554_.m_122178_(blockX, blockY, blockZ)));
            this.f_189557_ = blockY;
            this.f_189558_ = waterHeight;
            this.f_189559_ = stoneDepthBelow;
            this.f_189560_ = stoneDepthAbove;
        }
    }
}
