// Stand-in for Minecraft 1.18.2 (net.minecraft.world.level.levelgen.material.MaterialRuleList): only the members the mod uses.
package net.minecraft.world.level.levelgen.material;

import java.util.List;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseChunk;

public class MaterialRuleList implements NoiseChunk.BlockStateFiller {
    private final List<NoiseChunk.BlockStateFiller> f_191545_;

    public MaterialRuleList(List<NoiseChunk.BlockStateFiller> materialRuleList) {
        this.f_191545_ = materialRuleList;
    }

    @Override
    public BlockState m_207387_(DensityFunction.FunctionContext context) {
        for (NoiseChunk.BlockStateFiller filler : this.f_191545_) {
            BlockState state = filler.m_207387_(context);
            if (state != null) {
                return state;
            }
        }
        return null;
    }
}
