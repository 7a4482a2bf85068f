/*
 * Lets the recipe index answer IDFilter calls by recipe id: keyOf reads the filter's private id
 * field, snapshot tables each recipe's ordinal under its id, and isCurrent checks each recipe's id
 * against the last snapshot.
 */
package dev.syrelin.vhaccelerator.compat.kubejs;

import dev.latvian.mods.kubejs.recipe.RecipeJS;
import dev.latvian.mods.kubejs.recipe.filter.IDFilter;
import dev.latvian.mods.kubejs.recipe.filter.RecipeFilter;

import java.lang.reflect.Field;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

/** Tables recipes by id, for {@code IDFilter}. */
final class KubeJsRecipeIdSource implements KubeJsRecipeIndex.Source<ResourceLocation> {

    /**
     * Null when the field cannot be found or opened; keyOf then returns null, leaving id filters
     * to the scan.
     */
    private static final Field FILTER_ID = filterId();

    private static Field filterId() {
        try {
            Field f = IDFilter.class.getDeclaredField("id");
            f.setAccessible(true);
            return f;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    private ResourceLocation[] ids = new ResourceLocation[0];

    @Override public String name() { return "recipe id"; }

    @Override
    public ResourceLocation keyOf(RecipeFilter f) {
        if (FILTER_ID == null || f.getClass() != IDFilter.class) {
            return null;
        }
        try {
            return (ResourceLocation) FILTER_ID.get(f);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    @Override
    public void snapshot(List<RecipeJS> recipes, KubeJsRecipeIndex.Sink<ResourceLocation> sink) {
        ResourceLocation[] read = new ResourceLocation[recipes.size()];
        for (int i = 0; i < read.length; i++) {
            ResourceLocation id = recipes.get(i).id;
            read[i] = id;
            // A recipe without an id goes to the unknown list, so it becomes a candidate for every
            // id lookup.
            if (id == null) {
                sink.unknown(i);
            } else {
                sink.put(i, id);
            }
        }
        ids = read;
    }

    @Override
    public boolean isCurrent(List<RecipeJS> recipes) {
        ResourceLocation[] ids = this.ids;
        // Compares references rather than equality, so an id replaced by an equal new object still
        // forces a rebuild.
        return recipes.size() == ids.length
                && KubeJsRecipeIndex.allMatch(ids.length, i -> recipes.get(i).id == ids[i]);
    }
}
