// Stand-in for Minecraft 1.18.2 (net.minecraft.world.level.block.Blocks): only the members the mod uses.
package net.minecraft.world.level.block;

public class Blocks {
    public static final Block AIR = new Block();
}
