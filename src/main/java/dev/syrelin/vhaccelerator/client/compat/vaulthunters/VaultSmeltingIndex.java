package dev.syrelin.vhaccelerator.client.compat.vaulthunters;

import dev.syrelin.vhaccelerator.client.VHAcceleratorClientConfig;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Item-keyed index of smelting recipes for single-slot smelting lookups. The
 * first matching recipe in {@link RecipeManager#m_44013_} order wins, as in a
 * plain scan. Plain {@link SmeltingRecipe}s with plain {@link Ingredient}s are
 * indexed from their listed stacks; any other recipe is probed against every
 * registered item.
 * <p>
 * Gated by the master switch and the launch option; when off, lookups pass
 * straight through to the recipe manager.
 */
public final class VaultSmeltingIndex {
    /**
     * First-match item → recipe, built lazily in recipe order.
     */
    private static Map<Item, Recipe<?>> firstRecipe;

    private VaultSmeltingIndex() {
    }

    /**
     * @param level used when probing recipes with custom matchers and for the
     *              pass-through lookup
     */
    @SuppressWarnings("unchecked")
    public static <C extends Container, T extends Recipe<C>> Optional<T> lookup(RecipeManager manager,
                                                                                RecipeType<T> type, C container, Level level) {
        // Only single-slot smelting lookups use the index; everything else goes to the manager.
        if (type != RecipeType.f_44108_
                || container.m_6643_() != 1
                || !VHAcceleratorClientConfig.optimizationsEnabled()
                || !VHAcceleratorClientConfig.launchValue(VHAcceleratorClientConfig.VALUES.indexVaultSmeltingJeiRecipes))
            return manager.m_44015_(type, container, level);

        // The index is built with whichever level the first lookup passes. Later lookups in the
        // same session reuse it, whatever level they pass.
        Map<Item, Recipe<?>> index = index(manager, level);
        ItemStack stack = container.m_8020_(0);
        // Matching uses only the item, ignoring the rest of the stack. An item with no entry gives
        // an empty result, and the manager is not asked.
        Recipe<?> recipe = index.get(stack.m_41720_());
        return Optional.ofNullable((T) recipe);
    }

    /**
     * Starts a session; the index is rebuilt on the next lookup.
     */
    public static synchronized void begin() {
        // Dropping the index here keeps a new session from seeing recipes from the previous one.
        firstRecipe = null;
    }

    /**
     * Ends a session and drops the index.
     */
    public static synchronized void end() {
        firstRecipe = null;
    }

    /** Returns the cached index, building it on first use. */
    private static synchronized Map<Item, Recipe<?>> index(RecipeManager manager, Level level) {
        // Synchronized, so concurrent first lookups build the index only once. Keys are compared
        // by identity, which works because items are registry singletons.
        if (firstRecipe != null)
            return firstRecipe;

        // First match wins: earlier recipes keep their items.
        Map<Item, Recipe<?>> index = new IdentityHashMap<>();
        List<SmeltingRecipe> recipes = manager.m_44013_(RecipeType.f_44108_);
        // Probing costs one match call per registered item for each custom recipe. For example, 3
        // custom recipes over 10,000 items make 30,000 calls, paid once per session.
        for (SmeltingRecipe recipe : recipes) {
            // A recipe with no ingredients gets a null ingredient and is handled by probing.
            Ingredient ingredient = recipe.m_7527_().isEmpty() ? null : recipe.m_7527_().get(0);
            // Only exact vanilla recipe and ingredient classes can be indexed from their listed stacks.
            boolean indexable = recipe.getClass() == SmeltingRecipe.class
                    && ingredient != null
                    && ingredient.getClass() == Ingredient.class
                    && !ingredient.m_43947_();
            if (indexable) {
                // putIfAbsent keeps the claim of an earlier recipe. Empty listed stacks are
                // skipped.
                for (ItemStack listed : ingredient.m_43908_())
                    if (!listed.m_41619_())
                        index.putIfAbsent(listed.m_41720_(), recipe);
                continue;
            }

            // Custom recipe or ingredient: probe every item not yet claimed.
            for (Item item : ForgeRegistries.ITEMS)
                if (!index.containsKey(item) && recipe.m_5818_(new SimpleContainer(new ItemStack(item)), level))
                    index.put(item, recipe);
        }

        // The index is published only after a full build. If the build throws, the index stays
        // null and the next lookup rebuilds it.
        firstRecipe = index;
        return index;
    }

}
