// Stand-in for Minecraft 1.18.2 (net.minecraft.world.level.levelgen.blending.Blender): only the members the mod uses.
package net.minecraft.world.level.levelgen.blending;

/**
 * Empty here, unlike Minecraft's Blender, which blends new terrain with old chunks.
 */
public class Blender {
}
