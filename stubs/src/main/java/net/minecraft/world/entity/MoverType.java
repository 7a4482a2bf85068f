// Stand-in for Minecraft 1.18.2 (net.minecraft.world.entity.MoverType): only the members the mod uses.
package net.minecraft.world.entity;

public enum MoverType {
    SELF, PLAYER, PISTON, SHULKER_BOX, SHULKER
}
