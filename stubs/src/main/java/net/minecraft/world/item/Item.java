// Stand-in for Minecraft 1.18.2 (net.minecraft.world.item.Item): only the members the mod uses.
package net.minecraft.world.item;

import javax.annotation.Nullable;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.registries.ForgeRegistryEntry;

public class Item extends ForgeRegistryEntry<Item> implements ItemLike {
    @Nullable
    private final FoodProperties foodProperties;

    public Item(Item.Properties properties) {
        this.foodProperties = properties.foodProperties;
    }

    @Override
    public Item m_5456_() {
        return this;
    }

    @Nullable
    public FoodProperties m_41473_() {
        return this.foodProperties;
    }

    public String m_5524_() {
        return "item." + String.valueOf(getRegistryName()).replace(':', '.');
    }

    /**
     * Gives the full namespaced name, where Minecraft gives only the path.
     */
    @Override
    public String toString() {
        return String.valueOf(getRegistryName());
    }

    public static class Properties {
        @Nullable
        private FoodProperties foodProperties;

        public Item.Properties m_41489_(FoodProperties food) {
            this.foodProperties = food;
            return this;
        }
    }
}
