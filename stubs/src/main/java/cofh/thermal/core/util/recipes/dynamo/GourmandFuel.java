// Stand-in for Thermal Foundation (cofh.thermal.core.util.recipes.dynamo.GourmandFuel): only the members the mod uses.
package cofh.thermal.core.util.recipes.dynamo;

import cofh.thermal.lib.util.recipes.internal.IDynamoFuel;

import net.minecraft.world.item.ItemStack;

public record GourmandFuel(ItemStack input, int energy) implements IDynamoFuel {
    @Override
    public int getEnergy() {
        return energy;
    }
}
