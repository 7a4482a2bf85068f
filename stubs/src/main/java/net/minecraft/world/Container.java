// Stand-in for Minecraft 1.18.2 (net.minecraft.world.Container): only the members the mod uses.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public interface Container {
    int m_6643_();

    ItemStack m_8020_(int slot);
}
