// Stand-in for Thermal Foundation (cofh.thermal.core.util.managers.dynamo.StirlingFuelManager): only the members the mod uses.
package cofh.thermal.core.util.managers.dynamo;

import cofh.thermal.core.ThermalCore;
import cofh.thermal.core.util.recipes.dynamo.StirlingFuel;
import cofh.thermal.lib.util.managers.SingleItemFuelManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.registries.ForgeRegistries;

public class StirlingFuelManager extends SingleItemFuelManager {
    private static final StirlingFuelManager INSTANCE = new StirlingFuelManager();

    protected List<StirlingFuel> convertedFuels = new ArrayList<>();

    public static StirlingFuelManager instance() {
        return INSTANCE;
    }

    @Override
    public int getEnergy(ItemStack stack) {
        return ForgeHooks.getBurnTime(stack, null) * 10;
    }

    public StirlingFuel convert(ItemStack stack, int energy) {
        return new StirlingFuel(stack, energy);
    }

    public List<StirlingFuel> getConvertedFuels() {
        return convertedFuels;
    }

    @Override
    public void clear() {
        super.clear();
        convertedFuels.clear();
    }

    public void refresh(RecipeManager recipeManager) {
        clear();
        createConvertedRecipes(recipeManager);
    }

    protected void createConvertedRecipes(RecipeManager recipeManager) {
        for (Item item : ForgeRegistries.ITEMS) {
            ItemStack query = new ItemStack(item);
            try {
                if (getFuel(query) == null && validFuel(query)) {
                    convertedFuels.add(convert(query, getEnergy(query)));
                }
            } catch (RuntimeException e) {
                if (query.m_41720_().getRegistryName() != null) {
                    ThermalCore.LOG.error("A registered item threw while its Stirling fuel value was read; it is left out");
                }
            }
        }
    }
}
