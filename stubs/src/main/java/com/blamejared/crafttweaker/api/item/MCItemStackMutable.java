// Stand-in for CraftTweaker (com.blamejared.crafttweaker.api.item.MCItemStackMutable): only the members the mod uses.
package com.blamejared.crafttweaker.api.item;

import net.minecraft.world.item.ItemStack;

public class MCItemStackMutable implements IItemStack {
    private final ItemStack internal;

    public MCItemStackMutable(ItemStack internal) {
        this.internal = internal;
    }

    @Override
    public ItemStack getInternal() {
        return internal;
    }
}
