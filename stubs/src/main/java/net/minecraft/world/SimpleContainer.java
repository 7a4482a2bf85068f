// Stand-in for Minecraft 1.18.2 (net.minecraft.world.SimpleContainer): only the members the mod uses.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final ItemStack[] items;

    public SimpleContainer(ItemStack... items) {
        this.items = items.clone();
    }

    @Override
    public int m_6643_() {
        return this.items.length;
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return slot >= 0 && slot < this.items.length ? this.items[slot] : ItemStack.f_41583_;
    }

    public void m_6836_(int slot, ItemStack stack) {
        // Stores the stack exactly as given, unlike Minecraft, which also trims it to the stack
        // limit and marks the container changed.
        this.items[slot] = stack;
    }
}
