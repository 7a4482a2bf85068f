/*
 * Lets the recipe index answer OutputFilter calls by output item. keyOf reads the filter's private
 * out field and keys it only when it is exactly an ItemStackJS. snapshot tables each recipe under
 * the item of every output stack and records those stacks in one flat array with per-recipe
 * offsets. It also records each recipe's originalRecipe and the filter setting, which isCurrent
 * later compares to decide whether a rebuild is due.
 */
package dev.syrelin.vhaccelerator.compat.kubejs;

import dev.latvian.mods.kubejs.item.ItemStackJS;
import dev.latvian.mods.kubejs.recipe.RecipeJS;
import dev.latvian.mods.kubejs.recipe.filter.OutputFilter;
import dev.latvian.mods.kubejs.recipe.filter.RecipeFilter;
import dev.latvian.mods.kubejs.recipe.minecraft.CustomRecipeJS;
import dev.latvian.mods.kubejs.server.ServerSettings;

import java.lang.reflect.Field;
import java.util.List;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;

/**
 * Tables recipes by output item, for {@code OutputFilter}. The snapshot compares the output
 * stack <em>objects</em> and their count for every recipe.
 */
final class KubeJsRecipeOutputSource implements KubeJsRecipeIndex.Source<Item> {

    /**
     * Null when the field cannot be found or opened, which turns off keying for all output
     * filters.
     */
    private static final Field FILTER_OUT = filterOut();

    private static Field filterOut() {
        try {
            Field f = OutputFilter.class.getDeclaredField("out");
            f.setAccessible(true);
            return f;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    private ItemStackJS[] stacks = new ItemStackJS[0];
    /**
     * Holds one entry more than there are recipes, so starts[i+1] - starts[i] is recipe i's output
     * count; the initial {0} stands for zero recipes.
     */
    private int[] starts = {0};
    private Recipe<?>[] originals = new Recipe[0];
    private boolean useOriginal;

    @Override public String name() { return "output item"; }

    @Override
    public Item keyOf(RecipeFilter f) {
        if (FILTER_OUT == null || f.getClass() != OutputFilter.class) {
            return null;
        }
        try {
            Object ingredient = FILTER_OUT.get(f);
            // Any other ingredient class, subclasses included, yields null, so that filter is
            // answered by the scan.
            return ingredient == null || ingredient.getClass() != ItemStackJS.class
                    ? null
                    : ((ItemStackJS) ingredient).getItem();
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    @Override
    public void snapshot(List<RecipeJS> recipes, KubeJsRecipeIndex.Sink<Item> sink) {
        int count = recipes.size();
        boolean original = ServerSettings.instance.useOriginalRecipeForFilters;
        // Offsets into flat: with output counts 2, 0 and 3, start ends as {0, 2, 2, 5}.
        int[] start = new int[count + 1];
        Recipe<?>[] originalRecipes = new Recipe[count];
        int total = 0;
        // This first pass only sizes the flat array.
        for (int i = 0; i < count; i++) {
            total += recipes.get(i).outputItems.size();
        }
        ItemStackJS[] flat = new ItemStackJS[total];
        int at = 0;

        for (int i = 0; i < count; i++) {
            RecipeJS recipe = recipes.get(i);
            start[i] = at;
            for (ItemStackJS stack : recipe.outputItems) {
                flat[at++] = stack;
                // Two outputs of one item call put twice with the same ordinal; the index's list
                // folds that duplicate.
                sink.put(i, stack.getItem());
            }

            Recipe<?> backing = recipe.originalRecipe;
            originalRecipes[i] = backing;
            // With original recipes used for filters, a custom recipe is also tabled under
            // its original recipe's result.
            if (original && backing != null && recipe instanceof CustomRecipeJS) {
                try {
                    ItemStack result = backing.m_8043_();
                    if (!result.m_41619_()) {
                        sink.put(i, result.m_41720_());
                    }
                } catch (Exception e) {
                    // If reading the result throws, the recipe is marked unknown, making it a
                    // candidate for every output lookup.
                    sink.unknown(i);
                }
            }
        }

        start[count] = at;
        stacks = flat;
        starts = start;
        originals = originalRecipes;
        // The setting is kept because changing it changes which keys apply; isCurrent then reports
        // the table stale.
        useOriginal = original;
    }

    @Override
    public boolean isCurrent(List<RecipeJS> recipes) {
        int[] start = starts;
        int count = start.length - 1;
        if (recipes.size() != count || ServerSettings.instance.useOriginalRecipeForFilters != useOriginal) {
            return false;
        }
        ItemStackJS[] known = stacks;
        Recipe<?>[] knownOriginals = originals;
        return KubeJsRecipeIndex.allMatch(count, i -> {
            RecipeJS recipe = recipes.get(i);
            // Every check compares references, so outputs swapped for new objects, even equal
            // ones, count as a change.
            if (recipe.originalRecipe != knownOriginals[i]) {
                return false;
            }
            List<ItemStackJS> outputs = recipe.outputItems;
            int from = start[i];
            int size = start[i + 1] - from;
            if (outputs.size() != size) {
                return false;
            }
            for (int j = 0; j < size; j++) {
                if (outputs.get(j) != known[from + j]) {
                    return false;
                }
            }
            return true;
        });
    }
}
