// Stand-in for CraftTweaker (com.blamejared.crafttweaker.api.item.IItemStack): only the members the mod uses.
package com.blamejared.crafttweaker.api.item;

import com.blamejared.crafttweaker.api.ingredient.IIngredient;

import net.minecraft.world.item.ItemStack;

public interface IItemStack extends IIngredient {
    ItemStack getInternal();

    @Override
    default boolean matches(IItemStack stack, boolean ignoreDamage) {
        ItemStack own = getInternal();
        ItemStack other = stack.getInternal();
        return !own.m_41619_() && !other.m_41619_() && own.m_41720_() == other.m_41720_()
                && other.m_41613_() >= own.m_41613_();
    }

    @Override
    default IItemStack[] getItems() {
        return new IItemStack[] {this};
    }
}
