// Stand-in for Minecraft 1.18.2 (net.minecraft.world.item.Items): only the members the mod uses.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;

public class Items {
    public static final Item f_41852_ = new Item(new Item.Properties());

    static {
        f_41852_.setRegistryName(new ResourceLocation("minecraft", "air"));
    }
}
