// Stand-in for CraftTweaker (com.blamejared.crafttweaker.api.item.MCItemStack): only the members the mod uses.
package com.blamejared.crafttweaker.api.item;

import net.minecraft.world.item.ItemStack;

public class MCItemStack implements IItemStack {
    private final ItemStack internal;

    public MCItemStack(ItemStack internal) {
        this.internal = internal;
    }

    @Override
    public ItemStack getInternal() {
        return internal;
    }
}
