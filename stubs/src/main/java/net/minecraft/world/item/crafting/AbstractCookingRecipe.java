// Stand-in for Minecraft 1.18.2 (net.minecraft.world.item.crafting.AbstractCookingRecipe): only the members the mod uses.
package net.minecraft.world.item.crafting;

import net.minecraft.core.NonNullList;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class AbstractCookingRecipe implements Recipe<Container> {
    protected final RecipeType<?> type;
    protected final ResourceLocation id;
    protected final String group;
    protected final Ingredient ingredient;
    protected final ItemStack result;
    protected final float experience;
    protected final int cookingTime;

    protected AbstractCookingRecipe(RecipeType<?> type, ResourceLocation id, String group, Ingredient ingredient, ItemStack result,
            float experience, int cookingTime) {
        this.type = type;
        this.id = id;
        this.group = group;
        this.ingredient = ingredient;
        this.result = result;
        this.experience = experience;
        this.cookingTime = cookingTime;
    }

    static void write(FriendlyByteBuf buffer, AbstractCookingRecipe recipe) {
        buffer.m_130072_(recipe.group, 32767);
        recipe.ingredient.m_43923_(buffer);
        // Writes the result as a present flag, registry name and count, with no tag, unlike
        // Minecraft's writeItem, which sends a numeric id and the tag.
        Ingredient.writeStack(buffer, recipe.result);
        buffer.writeFloat(recipe.experience);
        buffer.m_130130_(recipe.cookingTime);
    }

    @Override
    public boolean m_5818_(Container container, Level level) {
        return this.ingredient.test(container.m_8020_(0));
    }

    @Override
    public NonNullList<Ingredient> m_7527_() {
        NonNullList<Ingredient> list = NonNullList.m_122779_();
        list.add(this.ingredient);
        return list;
    }

    @Override
    public ItemStack m_8043_() {
        return this.result;
    }

    @Override
    public ResourceLocation m_6423_() {
        return this.id;
    }

    @Override
    public String m_6076_() {
        return this.group;
    }

    @Override
    public RecipeType<?> m_6671_() {
        return this.type;
    }
}
