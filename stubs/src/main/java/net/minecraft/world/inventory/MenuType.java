// Stand-in for Minecraft 1.18.2 (net.minecraft.world.inventory.MenuType): only the members the mod uses.
package net.minecraft.world.inventory;

public class MenuType<T extends AbstractContainerMenu> {
}
