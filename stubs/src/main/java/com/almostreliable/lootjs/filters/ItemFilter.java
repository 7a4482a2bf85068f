// Stand-in for LootJS (com.almostreliable.lootjs.filters.ItemFilter): only the members the mod uses.
package com.almostreliable.lootjs.filters;

import java.util.function.Predicate;

import net.minecraft.world.item.ItemStack;

public interface ItemFilter extends Predicate<ItemStack> {
    ItemFilter NONE = stack -> false;
}
