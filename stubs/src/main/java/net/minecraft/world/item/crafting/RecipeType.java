// Stand-in for Minecraft 1.18.2 (net.minecraft.world.item.crafting.RecipeType): only the members the mod uses.
package net.minecraft.world.item.crafting;

import java.util.Optional;
import net.minecraft.core.Registry;
import net.minecraft.world.Container;
import net.minecraft.world.level.Level;

public interface RecipeType<T extends Recipe<?>> {
    RecipeType<CraftingRecipe> f_44107_ = m_44119_("crafting");
    RecipeType<SmeltingRecipe> f_44108_ = m_44119_("smelting");
    RecipeType<BlastingRecipe> f_44109_ = m_44119_("blasting");
    RecipeType<SmokingRecipe> f_44110_ = m_44119_("smoking");
    RecipeType<CampfireCookingRecipe> f_44111_ = m_44119_("campfire_cooking");
    RecipeType<StonecutterRecipe> f_44112_ = m_44119_("stonecutting");

    static <T extends Recipe<?>> RecipeType<T> m_44119_(String id) {
        return Registry.register(Registry.f_122864_, id, new RecipeType<T>() {
            @Override
            public String toString() {
                return id;
            }
        });
    }

    @SuppressWarnings("unchecked")
    default <C extends Container> Optional<T> m_44115_(Recipe<C> recipe, Level level, C container) {
        return recipe.m_5818_(container, level) ? Optional.of((T) recipe) : Optional.empty();
    }
}
