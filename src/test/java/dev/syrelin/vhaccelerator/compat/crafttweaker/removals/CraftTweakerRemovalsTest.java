/*
 * Checks that CraftTweaker's removals by output, run inside a script reload, leave the recipe maps
 * exactly as CraftTweaker's own linear scan would, while testing only the recipes an index points
 * at. Each case builds a RecipeManager and copies its maps. It runs the scan on the copies to get
 * the expected result, then runs the same removals as script statements through
 * ScriptReloadListener. Finally it compares the live maps with the copies and reads the visit
 * counts that OutputIndexGenerations.current() reports between statements. A third test checks
 * that TrackedRecipeMap calls its order observers on puts that add keys.
 */
package dev.syrelin.vhaccelerator.compat.crafttweaker.removals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.blamejared.crafttweaker.api.action.base.IAction;
import com.blamejared.crafttweaker.api.action.recipe.ActionRemoveRecipeByOutput;
import com.blamejared.crafttweaker.api.action.recipe.generic.ActionRemoveGenericRecipeByOutput;
import com.blamejared.crafttweaker.api.ingredient.IIngredient;
import com.blamejared.crafttweaker.api.ingredient.type.TagIngredient;
import com.blamejared.crafttweaker.api.item.MCItemStack;
import com.blamejared.crafttweaker.api.recipe.RecipeList;
import com.blamejared.crafttweaker.impl.script.ScriptReloadListener;
import com.blamejared.crafttweaker.impl.script.scriptrun.ScriptRunManager;
import com.blamejared.crafttweaker.mixin.common.access.recipe.AccessRecipeManager;

import dev.syrelin.vhaccelerator.TestLaunch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.SmeltingRecipe;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openzen.zenscript.codemodel.SemanticModule;

class CraftTweakerRemovalsTest {
    @BeforeAll
    static void boot() throws Exception {
        // Boots the server before any test runs, so that Cases, which names game types, is only
        // loaded once the launch has happened.
        TestLaunch.server("");
    }

    @Test
    void aScriptRemovalByOutputRemovesWhatTheScanRemovesTestingOnlyThatOutput() throws Exception {
        Cases.removalByOutput();
    }

    @Test
    void tagsUnknownRecipeClassesUntrustedStacksAndFailedGenerationsStillMatchTheScan() throws Exception {
        Cases.fallbacks();
    }

    @Test
    void aPutThatAddsKeysPastTheTablesThresholdTellsTheOrderObservers() {
        // The wrapped HashMap starts at the default capacity of 16 with load factor 0.75, so it
        // resizes when the 13th key arrives and again when the 25th arrives.
        TrackedRecipeMap<Integer, String> map = new TrackedRecipeMap<>(new HashMap<>());
        // A one-element array, so the lambda can count while the local stays effectively final.
        int[] told = {0};
        map.observeOrder(() -> told[0]++);
        // The 13th key rehashes a default HashMap, and so does the 25th.
        for (int i = 0; i < 13; i++) map.put(i, "put");
        // putIfAbsent has to notify too; the assertion expects one notification for each of the 25
        // key-adding calls.
        for (int i = 13; i < 25; i++) map.putIfAbsent(i, "putIfAbsent");
        assertEquals(25, told[0]);
    }

    /** Game types stay out of the test class's own signatures: JUnit loads those before the launcher boots. */
    private static final class Cases {
        /**
         * 40 unregistered items, made once for the whole run; outputs cycle through them, so each
         * item is the output of 1200 / 40 = 30 shaped recipes.
         */
        private static final List<Item> ITEMS = new ArrayList<>();

        static {
            for (int i = 0; i < 40; i++) ITEMS.add(new Item(new Item.Properties()));
        }

        /** 1200 shaped recipes whose outputs cycle through the 40 items, plus the given smelting recipes. */
        private static RecipeManager manager(int smelting) {
            List<Recipe<?>> recipes = new ArrayList<>();
            // Output is i % 40, so shaped7, shaped47, ... shaped1167 all produce item 7; every
            // recipe has width and height 1 and an empty ingredient list.
            for (int i = 0; i < 1200; i++) recipes.add(new ShapedRecipe(new ResourceLocation("ct", "shaped" + i), "", 1, 1,
                    NonNullList.m_122779_(), new ItemStack(ITEMS.get(i % 40))));
            // Smelting outputs also cycle by i % 40, so with 60 smelting recipes items 0 to 19
            // appear twice and items 20 to 39 once.
            for (int i = 0; i < smelting; i++) recipes.add(new SmeltingRecipe(new ResourceLocation("ct", "smelt" + i), "",
                    Ingredient.f_43901_, new ItemStack(ITEMS.get(i % 40)), 0, 200));
            RecipeManager manager = new RecipeManager();
            manager.m_44024_(recipes);
            return manager;
        }

        /** CraftTweaker's accessor, mixed into RecipeManager by its own config. */
        private static AccessRecipeManager access(RecipeManager manager) {
            // The cast only succeeds because the mixin was applied during the launch; without it
            // this throws ClassCastException.
            return (AccessRecipeManager) manager;
        }

        private static RecipeList<Recipe<?>> list(RecipeManager manager, RecipeType<?> type) {
            // Wraps the manager's live map for the type together with its shared by-name map, so
            // removals through this list change the manager itself.
            return new RecipeList<>(access(manager).crafttweaker$getRecipes().get(type), access(manager).crafttweaker$getByName());
        }

        /** CraftTweaker's own linear scan, outside a script run, over copies of the maps. */
        private static void scan(Map<RecipeType<?>, Map<ResourceLocation, Recipe<?>>> maps, Map<ResourceLocation, Recipe<?>> byName,
                IIngredient output, RecipeType<?>... types) {
            // Runs outside any script run, so no index is involved; each recipe's m_8043_ stack is
            // wrapped and tested against the output, which gives the reference result.
            for (RecipeType<?> type : types) new RecipeList<Recipe<?>>(maps.get(type), byName)
                    .removeByRecipeTest(recipe -> output.matches(new MCItemStack(recipe.m_8043_())));
        }

        /**
         * Shallow copy per type, so scanning the copy leaves the manager's maps untouched; the
         * recipe objects themselves are shared.
         */
        private static Map<RecipeType<?>, Map<ResourceLocation, Recipe<?>>> copy(RecipeManager manager) {
            Map<RecipeType<?>, Map<ResourceLocation, Recipe<?>>> copy = new HashMap<>();
            access(manager).crafttweaker$getRecipes().forEach((type, map) -> copy.put(type, new HashMap<>(map)));
            return copy;
        }

        private static void run(RecipeManager manager, Runnable... statements) throws Exception {
            // The statements run in order inside one script run, so a later statement that reads
            // OutputIndexGenerations.current() sees what the earlier actions did.
            new ScriptReloadListener().reload(manager, new SemanticModule("test.zs", List.of(statements)));
        }

        static void removalByOutput() throws Exception {
            RecipeManager manager = manager(0);
            // The expectation is taken before run, because run mutates the manager's maps in
            // place.
            Map<RecipeType<?>, Map<ResourceLocation, Recipe<?>>> expected = copy(manager);
            Map<ResourceLocation, Recipe<?>> expectedByName = new HashMap<>(access(manager).crafttweaker$getByName());
            MCItemStack output = new MCItemStack(new ItemStack(ITEMS.get(7)));
            scan(expected, expectedByName, output, RecipeType.f_44107_);
            // Starts at -1, so a statement that never ran fails the count assertion instead of
            // passing as zero.
            long[] visits = {-1};
            run(manager,
                    () -> ScriptRunManager.INSTANCE.applyAction(new ActionRemoveRecipeByOutput(list(manager, RecipeType.f_44107_), output)),
                    () -> visits[0] = OutputIndexGenerations.current().visits());
            // During the run the live map for the type was replaced by a TrackedRecipeMap.
            assertInstanceOf(TrackedRecipeMap.class, access(manager).crafttweaker$getRecipes().get(RecipeType.f_44107_));
            // Equal maps mean exactly the same recipes were removed as the scan removed.
            assertEquals(expected.get(RecipeType.f_44107_), access(manager).crafttweaker$getRecipes().get(RecipeType.f_44107_));
            assertEquals(expectedByName, access(manager).crafttweaker$getByName());
            // Only the 30 recipes that output the item were tested.
            assertEquals(30, visits[0]);
        }

        static void fallbacks() throws Exception {
            // With 60 smelting recipes, the f_44108_ map holds entries that the removal has to
            // test as well.
            RecipeManager manager = manager(60);
            Map<RecipeType<?>, Map<ResourceLocation, Recipe<?>>> expected = copy(manager);
            Map<ResourceLocation, Recipe<?>> expectedByName = new HashMap<>(access(manager).crafttweaker$getByName());
            // A tag over items 1 and 2, removed from both the f_44107_ and f_44108_ maps.
            TagIngredient tag = new TagIngredient(new MCItemStack(new ItemStack(ITEMS.get(1))), new MCItemStack(new ItemStack(ITEMS.get(2))));
            // An empty anonymous subclass: the same stack, but a different runtime class from
            // MCItemStack.
            MCItemStack untrusted = new MCItemStack(new ItemStack(ITEMS.get(3))) {
            };
            MCItemStack later = new MCItemStack(new ItemStack(ITEMS.get(4)));
            // The three scans are applied in the same order as the script's removals, so each
            // later scan sees what the earlier ones removed.
            scan(expected, expectedByName, tag, RecipeType.f_44107_, RecipeType.f_44108_);
            scan(expected, expectedByName, untrusted, RecipeType.f_44107_);
            scan(expected, expectedByName, later, RecipeType.f_44107_);
            long[] visits = new long[3];
            // An action that always throws, standing in for a script error partway through the
            // run.
            IAction failing = () -> {
                throw new IllegalStateException("script error");
            };
            run(manager,
                    () -> ScriptRunManager.INSTANCE.applyAction(new ActionRemoveGenericRecipeByOutput(
                            List.of(list(manager, RecipeType.f_44107_), list(manager, RecipeType.f_44108_)), tag)),
                    () -> visits[0] = OutputIndexGenerations.current().visits(),
                    // A stack of another class is not trusted as a key: CraftTweaker's scan runs.
                    () -> ScriptRunManager.INSTANCE.applyAction(new ActionRemoveRecipeByOutput(list(manager, RecipeType.f_44107_), untrusted)),
                    () -> visits[1] = OutputIndexGenerations.current().visits(),
                    // A failed action ends indexing for the rest of the run.
                    () -> assertThrows(IllegalStateException.class, () -> ScriptRunManager.INSTANCE.applyAction(failing)),
                    () -> ScriptRunManager.INSTANCE.applyAction(new ActionRemoveRecipeByOutput(list(manager, RecipeType.f_44107_), later)),
                    () -> visits[2] = OutputIndexGenerations.current().visits());
            // The maps still match the scan, even though two of the three removals were not
            // indexed.
            assertEquals(expected.get(RecipeType.f_44107_), access(manager).crafttweaker$getRecipes().get(RecipeType.f_44107_));
            assertEquals(expected.get(RecipeType.f_44108_), access(manager).crafttweaker$getRecipes().get(RecipeType.f_44108_));
            assertEquals(expectedByName, access(manager).crafttweaker$getByName());
            // Two tagged outputs of 30 shaped recipes each, and every smelting recipe (not classified).
            assertEquals(60 + 60, visits[0]);
            // The visit count did not move, so the untrusted stack's removal added no indexed
            // tests; CraftTweaker's scan handled it.
            assertEquals(visits[0], visits[1]);
            // Still unchanged after the failed action, so the later removal was also left to the
            // scan.
            assertEquals(visits[0], visits[2]);
        }
    }
}
