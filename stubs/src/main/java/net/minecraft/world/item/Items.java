// Stand-in for Minecraft 1.18.2 (net.minecraft.world.item.Items): only the members the mod uses.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;

public class Items {
    public static final Item f_41852_ = register("air");
    public static final Item STONE = register("stone");
    public static final Item COBBLESTONE = register("cobblestone");

    /**
     * Air is a plain Item in this stub; the real one is an AirItem.
     */
    private static Item register(String id) {
        Item item = new Item(new Item.Properties());
        item.setRegistryName(new ResourceLocation("minecraft", id));
        return Registry.register(Registry.f_122827_, id, item);
    }
}
