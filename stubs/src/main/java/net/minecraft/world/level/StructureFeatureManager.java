// Stand-in for Minecraft 1.18.2 (net.minecraft.world.level.StructureFeatureManager): only the members the mod uses.
package net.minecraft.world.level;

/**
 * Empty, unlike Minecraft's class, which looks up structures in a level.
 */
public class StructureFeatureManager {
}
