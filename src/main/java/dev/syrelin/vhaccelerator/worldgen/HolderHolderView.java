package dev.syrelin.vhaccelerator.worldgen;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * View over {@code DensityFunctions.HolderHolder} that exposes its backing
 * {@code Holder<DensityFunction>}.
 */
public interface HolderHolderView {
   /**
    * Callers treat a null holder as not height-invariant.
    */
   Holder<DensityFunction> vha$function();
}
