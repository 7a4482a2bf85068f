// Stand-in for Minecraft 1.18.2 (net.minecraft.world.entity.EquipmentSlot): only the members the mod uses.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND, OFFHAND, FEET, LEGS, CHEST, HEAD
}
