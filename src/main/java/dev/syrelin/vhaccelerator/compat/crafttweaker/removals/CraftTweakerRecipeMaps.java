/*
 * Wraps each per-type recipe map in a RecipeManager's recipe table with a TrackedRecipeMap. This
 * happens only when the indexed-removal setting is on and the current call stack runs through
 * CraftTweaker's fixRecipeManager. The public entry point works out both conditions and hands them
 * to the overload. The overload also requires the manager to expose its table through
 * AccessRecipeManager and requires the table to be exactly a HashMap.
 */
package dev.syrelin.vhaccelerator.compat.crafttweaker.removals;

import com.blamejared.crafttweaker.mixin.common.access.recipe.AccessRecipeManager;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;

/**
 * Wraps recipe maps in observers only when called from the fixRecipeManager method of
 * CraftTweaker's ScriptReloadListener or RecipeManagerScriptLoader.
 */
public final class CraftTweakerRecipeMaps {
    private CraftTweakerRecipeMaps() {}

    public static void publishFreshCopies(RecipeManager manager) {
        boolean enabled = IndexedOutputRemovals.settingEnabled();
        if (!enabled) return;
        // Walks the whole current stack, and any matching frame counts, so a call made indirectly
        // from fixRecipeManager also qualifies.
        boolean fresh = StackWalker.getInstance().walk(frames -> frames.anyMatch(frame ->
                freshCaller(frame.getClassName(), frame.getMethodName())));
        publishFreshCopies(manager, enabled, fresh);
    }

    static boolean freshCaller(String owner, String method) {
        // Owner and method must both match exactly; a fixRecipeManager on any other class, or any
        // other method of these two classes, gives false.
        return method.equals("fixRecipeManager") && (
                owner.equals("com.blamejared.crafttweaker.impl.script.ScriptReloadListener")
                        || owner.equals("com.blamejared.crafttweaker.impl.script.RecipeManagerScriptLoader"));
    }

    // Only plain HashMaps are replaced; any other map type is left untouched.
    static void publishFreshCopies(RecipeManager manager, boolean enabled, boolean fresh) {
        if (!enabled || !fresh || !(manager instanceof AccessRecipeManager access)) return;
        Map<RecipeType<?>, Map<ResourceLocation, Recipe<?>>> recipes = access.crafttweaker$getRecipes();
        if (recipes.getClass() != HashMap.class) return;
        // replaceAll keeps every key and swaps values in place, so the outer table gains and loses
        // no entries.
        recipes.replaceAll((type, map) -> observeFresh(map));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static <K, V> Map<K, V> observeFresh(Map<K, V> map) {
        // The class check is exact, so a HashMap subclass or an already wrapped TrackedRecipeMap
        // is returned unchanged and a second call never wraps twice.
        return map.getClass() == HashMap.class
                ? (TrackedRecipeMap<K, V>) new TrackedRecipeMap((HashMap) map) : map;
    }
}
