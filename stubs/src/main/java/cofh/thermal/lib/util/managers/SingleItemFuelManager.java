// Stand-in for Thermal Foundation (cofh.thermal.lib.util.managers.SingleItemFuelManager): only the members the mod uses.
package cofh.thermal.lib.util.managers;

import cofh.thermal.lib.util.recipes.internal.IDynamoFuel;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public abstract class SingleItemFuelManager {
    protected final Map<Item, IDynamoFuel> fuelMap = new HashMap<>();

    public IDynamoFuel getFuel(ItemStack stack) {
        return fuelMap.get(stack.m_41720_());
    }

    public boolean validFuel(ItemStack stack) {
        return getEnergy(stack) > 0;
    }

    public abstract int getEnergy(ItemStack stack);

    public void clear() {
        fuelMap.clear();
    }
}
