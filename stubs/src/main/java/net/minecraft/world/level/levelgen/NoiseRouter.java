// Stand-in for Minecraft 1.18.2 (net.minecraft.world.level.levelgen.NoiseRouter): only the members the mod uses.
package net.minecraft.world.level.levelgen;

/**
 * Keeps only seven of the fields of Minecraft's router.
 */
public record NoiseRouter(DensityFunction temperature, DensityFunction humidity, DensityFunction continents,
        DensityFunction erosion, DensityFunction depth, DensityFunction ridges, DensityFunction finalDensity) {
}
