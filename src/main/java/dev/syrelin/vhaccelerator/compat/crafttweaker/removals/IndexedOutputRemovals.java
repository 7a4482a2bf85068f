/*
 * Wraps each CraftTweaker action's apply so that, for the two remove-by-output action classes, the
 * requested output is read reflectively and turned into a lookup key. tryRemove later passes that
 * key to GenerationOutputIndex. applyAction saves and restores the thread-local request, active
 * flag and suspension flag around apply, so nested actions see their own state, and fails the
 * current generation if apply throws. tryRemove returns false, leaving CraftTweaker's own removal
 * to run, whenever the generation, key, scope or configuration it needs is missing.
 */
package dev.syrelin.vhaccelerator.compat.crafttweaker.removals;

import com.blamejared.crafttweaker.api.action.base.IAction;
import com.blamejared.crafttweaker.api.ingredient.IIngredient;
import com.blamejared.crafttweaker.api.ingredient.type.TagIngredient;
import com.blamejared.crafttweaker.api.item.IItemStack;
import com.blamejared.crafttweaker.api.item.MCItemStack;
import com.blamejared.crafttweaker.api.item.MCItemStackMutable;

import dev.syrelin.vhaccelerator.compat.CompatMixinGroups;
import dev.syrelin.vhaccelerator.config.VHAcceleratorConfig;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;

/**
 * Run-local orchestration for item-output CraftTweaker removals. Requested-output extraction is
 * fail-closed and accepts only the exact vanilla ItemStack implementation recognized there.
 */
public final class IndexedOutputRemovals {
    private static final String MIXIN = "dev.syrelin.vhaccelerator.mixin.compat.crafttweaker.removals.RecipeListIndexedOutputMixin";
    private static final String TYPED = "com.blamejared.crafttweaker.api.action.recipe.ActionRemoveRecipeByOutput";
    private static final String GENERIC = "com.blamejared.crafttweaker.api.action.recipe.generic.ActionRemoveGenericRecipeByOutput";

    /**
     * Per-thread request of the action currently applying, restored to the enclosing action's
     * value afterwards.
     */
    private static final ThreadLocal<Request> REQUEST = new ThreadLocal<>();

    private record Request(Object ingredient, RequestedKeys tagKeys) {
        Object key() {
            // Tag requests use their stored RequestedKeys; otherwise the key is recomputed from
            // the ingredient on each call and is null for anything requestedItem rejects.
            return tagKeys != null ? tagKeys : requestedItem(ingredient);
        }
    }

    /**
     * Cached per action class: the output field is used only if it is private, final, typed
     * exactly IIngredient and can be made accessible; otherwise null is cached and that class
     * never yields a key.
     */
    private static final ClassValue<Field> OUTPUT = new ClassValue<>() {
        @Override
        protected Field computeValue(Class<?> type) {
            try {
                Field field = type.getDeclaredField("output");
                if (field.getType() != IIngredient.class || !Modifier.isPrivate(field.getModifiers())
                        || !Modifier.isFinal(field.getModifiers()) || !field.trySetAccessible()) {
                    return null;
                }
                return field;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
                return null;
            }
        }
    };

    private IndexedOutputRemovals() {
    }

    public static void applyAction(IAction action) throws Throwable {
        String name = action.getClass().getName();
        // Class names are compared exactly, so subclasses of these actions are not treated as
        // output actions.
        boolean outputAction = TYPED.equals(name) || GENERIC.equals(name);
        applyAction(action, outputAction, IndexedOutputRemovals::configured);
    }

    static void applyAction(IAction action, boolean outputAction, BooleanSupplier configuration)
            throws Throwable {
        GenerationOutputIndex generation = OutputIndexGenerations.current();
        Request previousRequest = REQUEST.get();
        // Holds the inverse of indexAllowed, so it is true when indexing was already suspended by
        // an enclosing action.
        boolean previousSuspension = !OutputRemovalContext.indexAllowed();
        boolean trustedOutput = false;
        boolean previousContext = OutputRemovalContext.enter(outputAction);
        try {
            // The output field is read only for output actions while the optimization is enabled.
            Object ingredient = outputAction && enabled(configuration) ? outputIngredient(action) : null;
            Object key = outputAction ? requestKey(ingredient) : null;
            // Without a usable request key, indexing is suspended for this action.
            trustedOutput = key != null;
            // suspend keeps any outer suspension, so a nested output action cannot turn indexing
            // back on inside an action that turned it off.
            OutputRemovalContext.suspend(!trustedOutput);
            if (ingredient == null) REQUEST.remove(); else REQUEST.set(new Request(
                    ingredient, key instanceof RequestedKeys many ? many : null));
            action.apply();
        } catch (Throwable failure) {
            // A failed action may have left the maps partially modified; stop indexing for this
            // generation.
            if (generation != null) generation.fail();
            throw failure;
        } finally {
            // Restore the state of any enclosing action.
            OutputRemovalContext.restore(previousContext);
            OutputRemovalContext.restoreSuspension(previousSuspension);
            if (previousRequest == null) REQUEST.remove();
            else REQUEST.set(previousRequest);
        }
    }

    private static Object outputIngredient(IAction action) {
        try {
            Field field = OUTPUT.get(action.getClass());
            return field == null ? null : field.get(action);
        } catch (IllegalAccessException | RuntimeException | LinkageError failure) {
            return null;
        }
    }

    private static Object requestKey(Object ingredient) {
        try {
            // Only an exact TagIngredient expands into tag keys; anything else takes the
            // single-stack path.
            if (ingredient != null && ingredient.getClass() == TagIngredient.class) {
                return tagKeys(((TagIngredient) ingredient).getItems());
            }
            return requestedItem(ingredient);
        } catch (RuntimeException | LinkageError failure) {
            return null;
        }
    }

    private static Object requestedItem(Object ingredient) {
        try {
            ItemStack stack;
            // Only the exact CraftTweaker stack classes are accepted.
            if (ingredient != null && ingredient.getClass() == MCItemStack.class) {
                stack = ((MCItemStack) ingredient).getInternal();
            } else if (ingredient != null && ingredient.getClass() == MCItemStackMutable.class) {
                stack = ((MCItemStackMutable) ingredient).getInternal();
            } else {
                return null;
            }
            // The stack must be exactly ItemStack with m_41619_ false, and the key is its m_41720_
            // value; anything else gives null.
            return stack != null && stack.getClass() == ItemStack.class && !stack.m_41619_()
                    ? stack.m_41720_() : null;
        } catch (RuntimeException | LinkageError failure) {
            return null;
        }
    }

    /**
     * Every member must be an exact MCItemStack or MCItemStackMutable backed by an exact
     * ItemStack, or the whole tag gets null; an empty array yields a RequestedKeys with no keys.
     */
    static RequestedKeys tagKeys(IItemStack[] items) {
        if (items == null) return null;
        List<Object> keys = new ArrayList<>(items.length);
        for (IItemStack item : items) {
            // Any other IItemStack implementation disables indexing for the tag.
            if (item == null || (item.getClass() != MCItemStack.class
                    && item.getClass() != MCItemStackMutable.class)) return null;
            ItemStack stack = item.getInternal();
            if (stack == null || stack.getClass() != ItemStack.class) return null;
            keys.add(stack.m_41720_());
        }
        return new RequestedKeys(keys);
    }

    public static <T extends Recipe<?>> boolean tryRemove(Map<ResourceLocation, T> recipes,
            Map<ResourceLocation, Recipe<?>> byName, Predicate<T> original) {
        GenerationOutputIndex generation = OutputIndexGenerations.current();
        Request request = REQUEST.get();
        // generation.tryRemove removes each hit from byName and then from recipes, so the two must
        // be distinct maps.
        if (generation == null || request == null || !OutputRemovalContext.active()
                || !OutputRemovalContext.indexAllowed() || !enabled() || request.key() == null
                || byName.getClass() != HashMap.class || recipes == byName) {
            return false;
        }
        // Use is recorded only when the index handled the removal.
        boolean handled = generation.tryRemove(recipes, byName, original, request::key,
                IndexedOutputRemovals::stableOutputItem);
        if (handled) CompatMixinGroups.recordOptimizationUse(MIXIN);
        return handled;
    }

    private static boolean enabled() {
        return enabled(IndexedOutputRemovals::configured);
    }

    static boolean enabled(BooleanSupplier configuration) {
        // Any runtime or linkage failure while reading the configuration counts as disabled.
        try {
            return configuration.getAsBoolean();
        } catch (RuntimeException | LinkageError unavailable) {
            return false;
        }
    }

    private static boolean configured() {
        // Needs both the config setting and the activation check for the mixin to pass.
        return settingEnabled() && CompatMixinGroups.activationAllowed(MIXIN);
    }

    static boolean settingEnabled() {
        return enabled(() -> VHAcceleratorConfig.commonOptimizationsEnabled()
                && VHAcceleratorConfig.COMMON.indexCraftTweakerRecipeRemovals.get());
    }

    private static Object stableOutputItem(Recipe<?> recipe) {
        // Only vanilla shaped and shapeless recipes have their output indexed.
        if (recipe == null || (recipe.getClass() != ShapedRecipe.class
                && recipe.getClass() != ShapelessRecipe.class)) {
            return null;
        }
        // The m_41720_ value of an exact ItemStack with m_41619_ false, derived the same way as
        // the request, so matching recipes land in the bucket the request looks up by identity.
        ItemStack stack = recipe.m_8043_();
        return stack != null && stack.getClass() == ItemStack.class && !stack.m_41619_()
                ? stack.m_41720_() : null;
    }
}
