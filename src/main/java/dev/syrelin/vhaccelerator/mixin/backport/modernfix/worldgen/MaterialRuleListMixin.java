/*
 * Overwrites MaterialRuleList's block-state lookup: fillers are asked in list order and the first
 * non-null answer is returned.
 */
package dev.syrelin.vhaccelerator.mixin.backport.modernfix.worldgen;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.material.MaterialRuleList;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(value = MaterialRuleList.class, priority = 500)
public abstract class MaterialRuleListMixin {

    @Shadow
    @Final
    private List<NoiseChunk.BlockStateFiller> f_191545_;

    /**
     * @reason Indexed loop avoids iterator allocation.
     */
    @Overwrite
    @Nullable
    public BlockState m_207387_(DensityFunction.FunctionContext context) {
        // The size is read once, so the list must not change while the loop runs.
        int len = this.f_191545_.size();
        for (int i = 0; i < len; i++) {
            BlockState state = this.f_191545_.get(i).m_207387_(context);
            if (state != null) return state;
        }
        // An empty list, or fillers that all return null, yields null.
        return null;
    }
}
