/*
 * Mixin accessor interface: casting a SurfaceRules.Context to it and calling vha$biome returns
 * that context's biome supplier.
 */
package dev.syrelin.vhaccelerator.mixin.worldgen;

import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.SurfaceRules;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** 暴露 {@link SurfaceRules.Context} 的 private {@code biome} supplier 字段。 */
@Mixin(SurfaceRules.Context.class)
public interface SurfaceRulesContextBiomeAccessor {

    /**
     * The supplier itself is returned; resolving the biome is left to the caller.
     */
    @Accessor("biome")
    Supplier<Holder<Biome>> vha$biome();
}
