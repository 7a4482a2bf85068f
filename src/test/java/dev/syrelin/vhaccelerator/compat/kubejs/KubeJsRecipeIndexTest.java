/*
 * Checks that removals in a KubeJS recipe event, answered from lookup tables, remove the same
 * recipes KubeJS's own scan finds, and that small events, unkeyed filters and changing tables fall
 * back to the scan. Each case builds count JSON recipes and registers one script callback. The
 * callback first collects the ids that forEachRecipe visits, then removes by the same filter. It
 * then posts a RecipeEventJS and compares the ids that remain with all ids minus the collected
 * ones. Log lines captured at boot show whether each filter call was answered from the tables and
 * when each table was built.
 */
package dev.syrelin.vhaccelerator.compat.kubejs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import dev.latvian.mods.kubejs.item.ItemStackJS;
import dev.latvian.mods.kubejs.recipe.RecipeEventJS;
import dev.latvian.mods.kubejs.recipe.RecipeJS;
import dev.latvian.mods.kubejs.recipe.filter.AndFilter;
import dev.latvian.mods.kubejs.recipe.filter.IDFilter;
import dev.latvian.mods.kubejs.recipe.filter.OrFilter;
import dev.latvian.mods.kubejs.recipe.filter.OutputFilter;
import dev.latvian.mods.kubejs.recipe.filter.RecipeFilter;

import dev.syrelin.vhaccelerator.TestLaunch;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class KubeJsRecipeIndexTest {
    /**
     * Captured once at boot and shared by both tests; each case clears it before posting events.
     */
    private static List<String> log;

    @BeforeAll
    static void boot() throws Exception {
        TestLaunch.server("");
        log = TestLaunch.captureLog();
        // The items have to be registered before any filter names kjs:itemN.
        Cases.registerItems();
    }

    @Test
    void removalsInAnEventOf1024RecipesAreAnsweredFromTheTablesWithTheScansResult() {
        Cases.answeredFromTheTables();
    }

    @Test
    void smallEventsUnkeyedFiltersAndChangingTablesAreLeftToTheScan() {
        Cases.leftToTheScan();
    }

    /** Game types stay out of the test class's own signatures: JUnit loads those before the launcher boots. */
    private static final class Cases {
        static void registerItems() {
            for (int i = 0; i < 50; i++) ForgeRegistries.ITEMS.register(new ResourceLocation("kjs", "item" + i), new Item(new Item.Properties()));
        }


        /** Recipe i has the id kjs:r{i} and outputs kjs:item{i % 50}. */
        private static Map<ResourceLocation, JsonObject> recipes(int count) {
            Map<ResourceLocation, JsonObject> json = new LinkedHashMap<>();
            for (int i = 0; i < count; i++) {
                JsonObject recipe = new JsonObject();
                // i % 50 means r3, r53, r103, ... all output item 3; with 1024 recipes, items 0 to
                // 23 are outputs 21 times and items 24 to 49 are outputs 20 times (1024 = 50 × 20
                // + 24).
                recipe.addProperty("result", "kjs:item" + i % 50);
                json.put(new ResourceLocation("kjs", "r" + i), recipe);
            }
            return json;
        }

        private static RecipeFilter id(int recipe) {
            return new IDFilter(new ResourceLocation("kjs", "r" + recipe));
        }

        private static RecipeFilter output(int item) {
            return new OutputFilter(ItemStackJS.of("kjs:item" + item, 1));
        }

        /** Posts a recipe event whose script removes by the filter; checks the removals are KubeJS's own scan's. */
        private static void removeLikeTheScan(int count, RecipeFilter filter) {
            Map<ResourceLocation, JsonObject> json = recipes(count);
            Set<ResourceLocation> scanned = new HashSet<>();
            // Clearing drops the previous case's callback, which would otherwise run in this event
            // too.
            RecipeEventJS.SCRIPTS.clear();
            // A script's own callback is always left to KubeJS's loop.
            RecipeEventJS.SCRIPTS.add(event -> {
                // Collects the scan's matches before the removal, while every recipe is still
                // present.
                event.forEachRecipe(filter, recipe -> scanned.add(recipe.id));
                event.remove(filter);
            });
            // The post removes entries from json in place, so its key set afterwards is what
            // survived.
            new RecipeEventJS().post(new RecipeManager(), json);
            // Rebuilt from a fresh map with the same ids, because json has already been modified.
            Set<ResourceLocation> expected = new HashSet<>(recipes(count).keySet());
            expected.removeAll(scanned);
            // Guards against a filter that matches nothing, which would pass the comparison
            // trivially.
            assertFalse(scanned.isEmpty());
            assertEquals(expected, json.keySet());
        }

        static void answeredFromTheTables() {
            log.clear();
            removeLikeTheScan(1024, id(7));
            removeLikeTheScan(1024, output(3));
            // r53 outputs item 53 % 50 = 3, so the AND matches exactly one recipe.
            removeLikeTheScan(1024, new AndFilter(List.of(output(3), id(53))));
            // Matches r9 plus every recipe that outputs item 4.
            removeLikeTheScan(1024, new OrFilter(List.of(id(9), output(4))));
            assertTrue(log.contains("KubeJS recipe index: 1 filter calls so far, 1 answered from the tables, 0 left to the scan"));
            // Exactly four such lines, one per event, so the counts start again with each event.
            assertEquals(4, log.stream().filter(line -> line.startsWith("KubeJS recipe index: 1 filter calls so far, 1 answered")).count());
            assertTrue(log.stream().anyMatch(line -> line.startsWith(
                    "KubeJS recipe index: built the recipe id table (1024 recipes, 1024 keys, 0 unclassified) in ")));
            assertTrue(log.stream().anyMatch(line -> line.startsWith(
                    "KubeJS recipe index: built the output item table (1024 recipes, 50 keys, 0 unclassified) in ")));
        }

        static void leftToTheScan() {
            log.clear();
            // One recipe fewer than the 1024 used above, and not a single index log line appears.
            removeLikeTheScan(1023, id(5));
            assertFalse(log.stream().anyMatch(line -> line.startsWith("KubeJS recipe index")));
            // One part of an OR that no table keys could match anything.
            RecipeFilter unkeyed = recipe -> recipe.id.m_135815_().endsWith("2");
            // 1100 recipes is large enough for the tables, but the OR can match recipes that no
            // table lists.
            removeLikeTheScan(1100, new OrFilter(List.of(id(1), unkeyed)));
            assertTrue(log.contains("KubeJS recipe index: 1 filter calls so far, 0 answered from the tables, 1 left to the scan"));
            // An AND needs only one keyed part.
            removeLikeTheScan(1100, new AndFilter(List.of(unkeyed, output(12))));

            List<RecipeJS> recipes = new ArrayList<>();
            recipes(1100).forEach((id, json) -> recipes.add(new RecipeJS(id, json)));
            // Builds the index directly over RecipeJS objects, outside a posted event.
            KubeJsRecipeIndex index = KubeJsRecipeIndex.forEvent(recipes);
            List<Boolean> answered = new ArrayList<>();
            for (int call = 0; call < 6; call++) {
                // Each call gives every recipe a new but equal ResourceLocation object; the index
                // treats this as a change to its id table.
                recipes.forEach(recipe -> recipe.id = new ResourceLocation(recipe.id.toString()));
                answered.add(index.forEach(id(3), recipe -> { }, true));
            }
            // The first five calls are still answered; the sixth returns false and logs that the
            // index has gone back to the scan.
            assertEquals(List.of(true, true, true, true, true, false), answered);
            assertTrue(log.contains("KubeJS recipe index: the recipe id table kept changing; using KubeJS's own scan from now on"));
            // After giving up, the index answers nothing, whatever the last argument is.
            assertFalse(index.forEach(id(3), recipe -> { }, false));
        }
    }
}
