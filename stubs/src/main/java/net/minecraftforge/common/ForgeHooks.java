// Stand-in for Forge 40 (1.18.2) (net.minecraftforge.common.ForgeHooks): only the members the mod uses.
package net.minecraftforge.common;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;

public class ForgeHooks {
    // Ticks the stack burns as furnace fuel (the vanilla fuel table), 0 when it is no fuel.
    public static int getBurnTime(ItemStack stack, RecipeType<?> recipeType) {
        // Vanilla table only; Forge also asks the item and posts a fuel event.
        return stack.m_41619_() ? 0 : AbstractFurnaceBlockEntity.m_58423_().getOrDefault(stack.m_41720_(), 0);
    }
}
