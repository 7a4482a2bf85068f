package dev.syrelin.vhaccelerator.mixin.worldgen;

import dev.syrelin.vhaccelerator.worldgen.HolderHolderView;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.DensityFunction;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the holder behind {@code DensityFunctions.HolderHolder} to HeightInvariance. */
@Mixin(targets = "net.minecraft.world.level.levelgen.DensityFunctions$HolderHolder")
public interface HolderHolderAccessor extends HolderHolderView {

    /**
     * Returns the holder itself, bound or not; HeightInvariance checks binding before reading it.
     */
    @Override
    @Accessor("function")
    Holder<DensityFunction> vha$function();
}
