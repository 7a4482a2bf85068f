// Stand-in for KubeJS (dev.latvian.mods.kubejs.item.ItemStackJS): only the members the mod uses.
package dev.latvian.mods.kubejs.item;

import dev.latvian.mods.kubejs.item.ingredient.IngredientJS;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

public class ItemStackJS implements IngredientJS {
    public static final ItemStackJS EMPTY = new ItemStackJS(null, 0);
    private static List<ItemStackJS> list;

    private final Item item;
    private final int count;

    public ItemStackJS(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public static ItemStackJS of(ItemStack stack) {
        return new ItemStackJS(stack.m_41720_(), stack.m_41613_());
    }

    public static ItemStackJS of(String id, int count) {
        Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(id));
        return item == null ? EMPTY : new ItemStackJS(item, count);
    }

    public static synchronized List<ItemStackJS> getList() {
        if (list == null) {
            list = new ArrayList<>();
            for (Item item : ForgeRegistries.ITEMS) {
                if (item != Items.f_41852_) {
                    list.add(new ItemStackJS(item, 1));
                }
            }
        }
        return list;
    }

    public Item getItem() {
        return item;
    }

    public String getId() {
        return isEmpty() ? "minecraft:air" : item.getRegistryName().toString();
    }

    @Override
    public boolean isEmpty() {
        return item == null || item == Items.f_41852_ || count <= 0;
    }

    @Override
    public int getCount() {
        return count;
    }

    public ItemStackJS withCount(int count) {
        return new ItemStackJS(item, count);
    }

    public ItemStackJS copy() {
        return new ItemStackJS(item, count);
    }

    @Override
    public boolean test(ItemStackJS stack) {
        return !isEmpty() && stack.item == item;
    }
}
