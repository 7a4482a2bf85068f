/*
 * Overwrites NoiseChunk's wrapping step so each density function is wrapped once per NoiseChunk
 * and the result is reused from the shadowed map on later calls.
 */
package dev.syrelin.vhaccelerator.mixin.backport.modernfix.worldgen;

import java.util.Map;

import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseChunk;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(value = NoiseChunk.class, priority = 500)
public abstract class NoiseChunkMixin {

    @Shadow
    @Final
    private Map<DensityFunction, DensityFunction> f_209161_;

    @Shadow
    protected abstract DensityFunction m_209233_(DensityFunction df);

    /**
     * @reason Caches wrapped density functions with a single lookup; null results are not cached.
     */
    @Overwrite
    protected DensityFunction m_209213_(DensityFunction unwrapped) {
        DensityFunction wrapped = this.f_209161_.get(unwrapped);
        if (wrapped == null) {
            wrapped = this.m_209233_(unwrapped);
            // A function whose wrap comes back null is wrapped again on every call, because
            // nothing is stored for it.
            if (wrapped != null) this.f_209161_.put(unwrapped, wrapped);
        }
        return wrapped;
    }
}
