// Stand-in for Thermal Foundation (cofh.thermal.core.util.managers.dynamo.GourmandFuelManager): only the members the mod uses.
package cofh.thermal.core.util.managers.dynamo;

import cofh.thermal.core.ThermalCore;
import cofh.thermal.core.util.recipes.dynamo.GourmandFuel;
import cofh.thermal.lib.util.managers.SingleItemFuelManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraftforge.registries.ForgeRegistries;

public class GourmandFuelManager extends SingleItemFuelManager {
    private static final GourmandFuelManager INSTANCE = new GourmandFuelManager();

    protected List<GourmandFuel> convertedFuels = new ArrayList<>();

    public static GourmandFuelManager instance() {
        return INSTANCE;
    }

    @Override
    public int getEnergy(ItemStack stack) {
        FoodProperties food = stack.m_41720_().m_41473_();
        return food == null ? 0 : Math.round(food.m_38744_() * (1.0F + 2.0F * food.m_38745_()) * 1600.0F);
    }

    public GourmandFuel convert(ItemStack stack, int energy) {
        return new GourmandFuel(stack, energy);
    }

    public List<GourmandFuel> getConvertedFuels() {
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
                    ThermalCore.LOG.error("A registered item threw while its Gourmand fuel value was read; it is left out");
                }
            }
        }
    }
}
