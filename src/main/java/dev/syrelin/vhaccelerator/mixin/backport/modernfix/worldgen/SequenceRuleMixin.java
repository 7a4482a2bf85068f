/*
 * Overwrites the surface-rule sequence so its rules are tried in list order at the given block
 * position, returning the first non-null block state.
 */
package dev.syrelin.vhaccelerator.mixin.backport.modernfix.worldgen;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.SurfaceRules;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(targets = "net.minecraft.world.level.levelgen.SurfaceRules$SequenceRule", priority = 500)
public abstract class SequenceRuleMixin {

    @Shadow
    @Final
    private List<SurfaceRules.SurfaceRule> f_189685_;

    /**
     * @reason Indexed loop avoids iterator allocation.
     */
    @Overwrite
    @Nullable
    public BlockState m_183550_(int x, int y, int z) {
        // The size is read once; the rule list must not change during the loop.
        int sz = this.f_189685_.size();
        for (int i = 0; i < sz; i++) {
            BlockState state = this.f_189685_.get(i).m_183550_(x, y, z);
            if (state != null) return state;
        }
        // With no rules, or only null results, the sequence yields null.
        return null;
    }
}
