/*
 * Builds a lookup table for one recipe type from a recipe map and answers first-match and
 * all-match queries without testing every recipe. build walks the map values once, gives each
 * recipe its iteration position as its order, and files it under each item of an anchor ingredient
 * in byItem, or in alwaysCheck when no anchor can be derived. Queries pick candidate buckets from
 * the container's items, test candidates with the type's m_44115_ check, and also scan
 * alwaysCheck, keeping the lowest order for first-match. isValidFor tells a caller whether a built
 * table still reflects a given map and epoch.
 */
package dev.syrelin.vhaccelerator.recipe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.BlastingRecipe;
import net.minecraft.world.item.crafting.CampfireCookingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.item.crafting.SmokingRecipe;
import net.minecraft.world.item.crafting.StonecutterRecipe;
import net.minecraft.world.level.Level;

public final class IndexedRecipeTable {
    private static final Entry[] EMPTY_ENTRIES = new Entry[0];
    /**
     * Final ordering key for findAll results: it compares the m_41778_ string of each recipe's
     * m_8043_ stack.
     */
    private static final Comparator<Recipe<?>> RESULT_DESCRIPTION_ORDER = Comparator.comparing(recipe ->
            recipe.m_8043_().m_41778_());

    /**
     * Held by identity so that isValidFor can detect a replaced map; the size snapshot below
     * catches an additional or removed entry in the same map.
     */
    private final Map<ResourceLocation, Recipe<?>> sourceMapRef;
    private final int sourceMapSize;
    private final long epoch;
    /**
     * Set from isSingleSlotType at build time; it decides which pair of query paths findFirst and
     * findAll take.
     */
    private final boolean singleSlotOnly;
    /**
     * Counts every map value seen, nulls included, so it is one past the highest order.
     */
    private final int totalRecipes;

    /**
     * Each bucket lists entries in ascending order because build appends them in iteration order,
     * and the early breaks in the findFirst paths rely on that. A recipe with a multi-item anchor
     * appears in several buckets as the same Entry object.
     */
    private final IdentityHashMap<Item, Entry[]> byItem;

    /**
     * Recipes with no derivable anchor, in ascending order; every query scans them as well as the
     * buckets.
     */
    private final Entry[] alwaysCheck;

    private IndexedRecipeTable(
            Map<ResourceLocation, Recipe<?>> sourceMapRef,
            int sourceMapSize,
            long epoch,
            boolean singleSlotOnly,
            int totalRecipes,
            IdentityHashMap<Item, Entry[]> byItem,
            Entry[] alwaysCheck
    ) {
        this.sourceMapRef = sourceMapRef;
        this.sourceMapSize = sourceMapSize;
        this.epoch = epoch;
        this.singleSlotOnly = singleSlotOnly;
        this.totalRecipes = totalRecipes;
        this.byItem = byItem;
        this.alwaysCheck = alwaysCheck;
    }

    /**
     * Accepts exactly six RecipeType constants; isSingleSlotType accepts the same set except
     * f_44107_, so f_44107_ is the one supported type that goes through the crafting analysis.
     */
    public static boolean isSupportedType(RecipeType<?> type) {
        return type == RecipeType.f_44107_
                || type == RecipeType.f_44108_
                || type == RecipeType.f_44109_
                || type == RecipeType.f_44110_
                || type == RecipeType.f_44111_
                || type == RecipeType.f_44112_;
    }

    public static boolean isSingleSlotType(RecipeType<?> type) {
        return type == RecipeType.f_44108_
                || type == RecipeType.f_44109_
                || type == RecipeType.f_44110_
                || type == RecipeType.f_44111_
                || type == RecipeType.f_44112_;
    }

    /**
     * All three must hold: the same map instance, the same size as at build time, and the same
     * epoch. Example: a table built at epoch 3 from a 500-entry map becomes invalid once the epoch
     * moves to 4, or once that map holds 501 entries.
     */
    public boolean isValidFor(Map<ResourceLocation, Recipe<?>> currentMap, long currentEpoch) {
        return this.sourceMapRef == currentMap
                && this.sourceMapSize == currentMap.size()
                && this.epoch == currentEpoch;
    }

    public static IndexedRecipeTable build(
            RecipeType<?> type,
            Map<ResourceLocation, Recipe<?>> sourceMap,
            long epoch
    ) {
        boolean singleSlot = isSingleSlotType(type);
        IdentityHashMap<Item, ArrayList<Entry>> buckets = new IdentityHashMap<>();
        ArrayList<Entry> always = new ArrayList<>();
        // order counts every value, nulls included, so an Entry's order is its position in the
        // map's iteration; first-match selection and tie-breaking follow that position.
        int order = 0;
        int indexedCount = 0;

        for (Recipe<?> recipe : sourceMap.values()) {
            // A null value uses up an order slot but is never indexed or tested.
            if (recipe == null) {
                order++;
                continue;
            }

            if (singleSlot) {
                Item[] anchor = extractSingleSlotAnchor(recipe);
                // Single-slot entries carry no prefilter data (sizes 0, exact slot count -1);
                // their query paths never call passesPrefilter.
                Entry entry = new Entry(order, recipe, (byte) 0, (byte) 0, (short) -1);
                if (anchor != null) {
                    indexedCount++;
                    for (Item item : anchor) {
                        // The same Entry instance goes into every bucket of its anchor, so its
                        // order identifies the recipe across buckets.
                        buckets.computeIfAbsent(item, k -> new ArrayList<>(4)).add(entry);
                    }
                } else {
                    always.add(entry);
                }
            } else {
                // Shaped and shapeless recipes get prefilter data from the analysis; any other
                // recipe class gets UNINDEXED and lands in alwaysCheck with no limits.
                CraftingAnalysis analysis = analyzeCraftingRecipe(recipe);
                Entry entry = new Entry(order, recipe, analysis.minWidth, analysis.minHeight,
                        analysis.exactNonEmptySlots);
                if (analysis.anchor != null) {
                    indexedCount++;
                    for (Item item : analysis.anchor) {
                        buckets.computeIfAbsent(item, k -> new ArrayList<>(4)).add(entry);
                    }
                } else {
                    always.add(entry);
                }
            }
            order++;
        }

        // totalBucketEntries counts a multi-item anchor once per bucket, so it can exceed
        // indexedCount.
        IdentityHashMap<Item, Entry[]> frozenBuckets = new IdentityHashMap<>(buckets.size());
        int totalBucketEntries = 0;
        for (Map.Entry<Item, ArrayList<Entry>> e : buckets.entrySet()) {
            Entry[] arr = e.getValue().toArray(EMPTY_ENTRIES);
            totalBucketEntries += arr.length;
            frozenBuckets.put(e.getKey(), arr);
        }

        // Tables with no always-check recipes share the static empty array.
        Entry[] frozenAlways = always.isEmpty() ? EMPTY_ENTRIES : always.toArray(EMPTY_ENTRIES);

        RecipeIndexMetrics.recordTableBuilt(String.valueOf(type), indexedCount,
                frozenBuckets.size(), frozenAlways.length, totalBucketEntries);

        // totalRecipes is order rather than indexedCount, so lookups are measured against a scan
        // of every value.
        return new IndexedRecipeTable(sourceMap, sourceMap.size(), epoch,
                singleSlot, order, frozenBuckets, frozenAlways);
    }

    public <C extends Container, T extends Recipe<C>> Optional<T> findFirst(
            RecipeType<T> type,
            C container,
            Level level
    ) {
        // An empty source map returns at once, before any metrics are recorded.
        if (totalRecipes == 0) {
            return Optional.empty();
        }

        if (singleSlotOnly) {
            return findFirstSingleSlot(type, container, level);
        }
        return findFirstCrafting(type, container, level);
    }

    public <C extends Container, T extends Recipe<C>> List<T> findAll(
            RecipeType<T> type,
            C container,
            Level level
    ) {
        // Returns a fresh mutable list even when there is nothing to search.
        if (totalRecipes == 0) {
            return new ArrayList<>();
        }

        if (singleSlotOnly) {
            return findAllSingleSlot(type, container, level);
        }
        return findAllCrafting(type, container, level);
    }

    private <C extends Container, T extends Recipe<C>> Optional<T> findFirstSingleSlot(
            RecipeType<T> type,
            C container,
            Level level
    ) {
        // Only slot 0 selects the bucket; a zero-size container falls back to ItemStack.f_41583_,
        // and when m_41619_ is true no bucket is used, so only alwaysCheck is tested.
        ItemStack first = container.m_6643_() > 0 ? container.m_8020_(0) : ItemStack.f_41583_;
        Entry[] bucket = first.m_41619_() ? null : byItem.get(first.m_41720_());

        // bestOrder bounds both loops: after a bucket hit at order 12, the alwaysCheck scan still
        // tests entries below 12, so an always-check recipe at order 5 that matches replaces the
        // bucket hit.
        int bestOrder = Integer.MAX_VALUE;
        T bestRecipe = null;
        int tested = 0;

        if (bucket != null) {
            for (Entry entry : bucket) {
                // The bucket is ascending, so once order reaches bestOrder no later entry can win.
                if (entry.order >= bestOrder) break;
                tested++;
                Optional<T> matched = type.m_44115_((T) entry.recipe, level, container);
                if (matched.isPresent()) {
                    bestOrder = entry.order;
                    bestRecipe = matched.get();
                    break;
                }
            }
        }

        for (Entry entry : alwaysCheck) {
            if (entry.order >= bestOrder) break;
            tested++;
            Optional<T> matched = type.m_44115_((T) entry.recipe, level, container);
            if (matched.isPresent()) {
                bestOrder = entry.order;
                bestRecipe = matched.get();
                break;
            }
        }

        // tested counts only recipes passed to m_44115_, while totalRecipes is what a scan of
        // every value would test.
        RecipeIndexMetrics.recordLookup(false, tested, totalRecipes);
        return Optional.ofNullable(bestRecipe);
    }

    private <C extends Container, T extends Recipe<C>> List<T> findAllSingleSlot(
            RecipeType<T> type,
            C container,
            Level level
    ) {
        ItemStack first = container.m_6643_() > 0 ? container.m_8020_(0) : ItemStack.f_41583_;
        Entry[] bucket = first.m_41619_() ? null : byItem.get(first.m_41720_());

        // Nothing stops early here: every bucket and always-check entry is tested, and each match
        // keeps its order for the final sort.
        ArrayList<OrderedMatch<T>> matches = new ArrayList<>(4);
        int tested = 0;

        if (bucket != null) {
            for (Entry entry : bucket) {
                tested++;
                Optional<T> matched = type.m_44115_((T) entry.recipe, level, container);
                if (matched.isPresent()) {
                    matches.add(new OrderedMatch<>(entry.order, matched.get()));
                }
            }
        }

        for (Entry entry : alwaysCheck) {
            tested++;
            Optional<T> matched = type.m_44115_((T) entry.recipe, level, container);
            if (matched.isPresent()) {
                matches.add(new OrderedMatch<>(entry.order, matched.get()));
            }
        }

        RecipeIndexMetrics.recordLookup(true, tested, totalRecipes);
        // Bucket is already sorted by order; alwaysCheck appended after preserves order
        // only when bucket yielded no matches. Otherwise a re-sort is needed.
        return finalizeSortedMatches(matches, bucket != null && alwaysCheck.length > 0);
    }

    private <C extends Container, T extends Recipe<C>> Optional<T> findFirstCrafting(
            RecipeType<T> type,
            C container,
            Level level
    ) {
        // Containers that are not a CraftingContainer keep unbounded grid dimensions, so the grid
        // part of passesPrefilter can never reject for them.
        int containerSize = container.m_6643_();
        int gridWidth = Integer.MAX_VALUE;
        int gridHeight = Integer.MAX_VALUE;
        if (container instanceof CraftingContainer cc) {
            gridWidth = cc.m_39347_();
            gridHeight = cc.m_39346_();
        }

        // Collects each distinct item once, by identity, while counting non-empty slots; the array
        // starts at the container size clamped to 1..16 and doubles when full. Example: nine slots
        // holding four stacks of one item and one of another give nonEmptySlots 5 and
        // distinctCount 2.
        Item[] distinct = new Item[Math.min(Math.max(containerSize, 1), 16)];
        int distinctCount = 0;
        int nonEmptySlots = 0;
        for (int i = 0; i < containerSize; i++) {
            ItemStack stack = container.m_8020_(i);
            if (stack.m_41619_()) continue;
            nonEmptySlots++;
            Item item = stack.m_41720_();
            if (!containsIdentity(distinct, distinctCount, item)) {
                if (distinctCount == distinct.length) {
                    distinct = Arrays.copyOf(distinct, distinct.length * 2);
                }
                distinct[distinctCount++] = item;
            }
        }

        int bestOrder = Integer.MAX_VALUE;
        T bestRecipe = null;
        int tested = 0;

        // Each bucket is ascending on its own, so each one breaks as soon as it cannot beat
        // bestOrder, and a later bucket can still replace a match with a lower order.
        for (int i = 0; i < distinctCount; i++) {
            Entry[] bucket = byItem.get(distinct[i]);
            if (bucket == null) continue;
            for (Entry entry : bucket) {
                if (entry.order >= bestOrder) break;
                // Entries that fail the slot-count or grid check are skipped and not counted as
                // tested.
                if (!entry.passesPrefilter(nonEmptySlots, gridWidth, gridHeight)) continue;
                tested++;
                Optional<T> matched = type.m_44115_((T) entry.recipe, level, container);
                if (matched.isPresent()) {
                    bestOrder = entry.order;
                    bestRecipe = matched.get();
                    break;
                }
            }
        }

        for (Entry entry : alwaysCheck) {
            if (entry.order >= bestOrder) break;
            if (!entry.passesPrefilter(nonEmptySlots, gridWidth, gridHeight)) continue;
            tested++;
            Optional<T> matched = type.m_44115_((T) entry.recipe, level, container);
            if (matched.isPresent()) {
                bestOrder = entry.order;
                bestRecipe = matched.get();
                break;
            }
        }

        RecipeIndexMetrics.recordLookup(false, tested, totalRecipes);
        return Optional.ofNullable(bestRecipe);
    }

    private <C extends Container, T extends Recipe<C>> List<T> findAllCrafting(
            RecipeType<T> type,
            C container,
            Level level
    ) {
        int containerSize = container.m_6643_();
        int gridWidth = Integer.MAX_VALUE;
        int gridHeight = Integer.MAX_VALUE;
        if (container instanceof CraftingContainer cc) {
            gridWidth = cc.m_39347_();
            gridHeight = cc.m_39346_();
        }

        Item[] distinct = new Item[Math.min(Math.max(containerSize, 1), 16)];
        int distinctCount = 0;
        int nonEmptySlots = 0;
        for (int i = 0; i < containerSize; i++) {
            ItemStack stack = container.m_8020_(i);
            if (stack.m_41619_()) continue;
            nonEmptySlots++;
            Item item = stack.m_41720_();
            if (!containsIdentity(distinct, distinctCount, item)) {
                if (distinctCount == distinct.length) {
                    distinct = Arrays.copyOf(distinct, distinct.length * 2);
                }
                distinct[distinctCount++] = item;
            }
        }

        ArrayList<OrderedMatch<T>> matches = new ArrayList<>(4);
        int tested = 0;
        // Need dedup when we test entries from multiple item buckets, since a recipe
        // whose anchor has several items is stored in each of those buckets.
        boolean needDedup = distinctCount > 1;

        // Unlike findFirstCrafting, no bucket is cut short; each distinct item's bucket is walked
        // in full.
        for (int i = 0; i < distinctCount; i++) {
            Entry[] bucket = byItem.get(distinct[i]);
            if (bucket == null) continue;
            for (Entry entry : bucket) {
                if (!entry.passesPrefilter(nonEmptySlots, gridWidth, gridHeight)) continue;
                // alreadyMatched only skips recipes that already matched, so one that failed in an
                // earlier bucket is tested, and counted, again.
                if (needDedup && alreadyMatched(matches, entry.order)) continue;
                tested++;
                Optional<T> matched = type.m_44115_((T) entry.recipe, level, container);
                if (matched.isPresent()) {
                    matches.add(new OrderedMatch<>(entry.order, matched.get()));
                }
            }
        }

        // alwaysCheck entries never sit in a bucket, so they need no dedup.
        for (Entry entry : alwaysCheck) {
            if (!entry.passesPrefilter(nonEmptySlots, gridWidth, gridHeight)) continue;
            tested++;
            Optional<T> matched = type.m_44115_((T) entry.recipe, level, container);
            if (matched.isPresent()) {
                matches.add(new OrderedMatch<>(entry.order, matched.get()));
            }
        }

        RecipeIndexMetrics.recordLookup(true, tested, totalRecipes);
        // An order sort is requested whenever matches can come from more than one ascending
        // source: two or more item buckets, or a bucket followed by alwaysCheck.
        return finalizeSortedMatches(matches, distinctCount > 1 || (distinctCount > 0 && alwaysCheck.length > 0));
    }

    /**
     * The order sort runs first so that the stable description sort after it keeps equal
     * descriptions in map order. Example: matches at orders 7, 2 and 5 with strings B, A and A end
     * as 2 (A), 5 (A), 7 (B).
     */
    private static <T extends Recipe<?>> List<T> finalizeSortedMatches(
            ArrayList<OrderedMatch<T>> matches,
            boolean multiSource
    ) {
        int size = matches.size();
        // Empty and single-match results return early, since they need no sorting.
        if (size == 0) {
            return new ArrayList<>(0);
        }
        if (size == 1) {
            ArrayList<T> single = new ArrayList<>(1);
            single.add(matches.get(0).recipe);
            return single;
        }
        if (multiSource) {
            matches.sort(Comparator.comparingInt(m -> m.order));
        }
        ArrayList<T> result = new ArrayList<>(size);
        for (int i = 0; i < size; i++) result.add(matches.get(i).recipe);
        result.sort(RESULT_DESCRIPTION_ORDER);
        return result;
    }

    /**
     * Compares orders because an order identifies one recipe within this table; the cost grows
     * with the number of matches so far.
     */
    private static <T> boolean alreadyMatched(ArrayList<OrderedMatch<T>> matches, int order) {
        int n = matches.size();
        for (int i = 0; i < n; i++) {
            if (matches.get(i).order == order) return true;
        }
        return false;
    }

    /**
     * Uses == so items compare by identity, as the IdentityHashMap keys do; only the first count
     * slots are examined.
     */
    private static boolean containsIdentity(Item[] items, int count, Item target) {
        for (int i = 0; i < count; i++) {
            if (items[i] == target) return true;
        }
        return false;
    }

    /**
     * The exact class checks send subclasses of these five recipe classes to alwaysCheck; a recipe
     * must also have exactly one ingredient, and that ingredient must yield items from
     * extractVanillaAnchorItems.
     */
    private static Item[] extractSingleSlotAnchor(Recipe<?> recipe) {
        Class<?> cls = recipe.getClass();
        if (cls != SmeltingRecipe.class
                && cls != BlastingRecipe.class
                && cls != SmokingRecipe.class
                && cls != CampfireCookingRecipe.class
                && cls != StonecutterRecipe.class) {
            return null;
        }
        NonNullList<Ingredient> ingredients = recipe.m_7527_();
        if (ingredients.size() != 1) return null;
        return extractVanillaAnchorItems(ingredients.get(0));
    }

    /**
     * A shaped recipe anchors on the vanilla ingredient with the fewest distinct items, so its
     * entry lands in as few buckets as possible; ingredients resolving to 3, 1 and 2 items pick
     * the 1-item one.
     */
    private static CraftingAnalysis analyzeCraftingRecipe(Recipe<?> recipe) {
        Class<?> cls = recipe.getClass();
        if (cls == ShapedRecipe.class) {
            ShapedRecipe shaped = (ShapedRecipe) recipe;
            NonNullList<Ingredient> ingredients = shaped.m_7527_();
            boolean allVanillaStrict = true;
            int requiredSlots = 0;
            Item[] bestAnchor = null;
            for (int i = 0, n = ingredients.size(); i < n; i++) {
                Ingredient ing = ingredients.get(i);
                // A null or non-vanilla ingredient is not counted, which turns off the exact slot
                // count; the recipe can still be anchored on another ingredient.
                if (ing == null || !ing.isVanilla()) { allVanillaStrict = false; continue; }
                ItemStack[] stacks = ing.m_43908_();
                // An ingredient with no stacks adds nothing to requiredSlots and leaves
                // allVanillaStrict true.
                if (stacks.length == 0) continue;
                Item[] items = extractDistinctNonAirItems(stacks);
                if (items == null) {
                    allVanillaStrict = false;
                    continue;
                }
                requiredSlots++;
                if (bestAnchor == null || items.length < bestAnchor.length) {
                    bestAnchor = items;
                }
            }
            // Clamped to 0..127 to fit a byte; a minWidth of 0 turns off the grid check in
            // passesPrefilter.
            byte minW = (byte) Math.min(127, Math.max(0, shaped.m_44220_()));
            byte minH = (byte) Math.min(127, Math.max(0, shaped.m_44221_()));
            // -1 turns off the slot-count check. Example: three resolvable vanilla ingredients
            // plus two with no stacks give 3, so only containers with exactly 3 non-empty slots
            // get tested.
            short exactSlots = allVanillaStrict ? (short) requiredSlots : (short) -1;
            return new CraftingAnalysis(bestAnchor, minW, minH, exactSlots);
        }
        if (cls == ShapelessRecipe.class) {
            ShapelessRecipe shapeless = (ShapelessRecipe) recipe;
            NonNullList<Ingredient> ingredients = shapeless.m_7527_();
            Item[] bestAnchor = null;
            for (int i = 0, n = ingredients.size(); i < n; i++) {
                Item[] items = extractVanillaAnchorItems(ingredients.get(i));
                if (items == null) continue;
                if (bestAnchor == null || items.length < bestAnchor.length) {
                    bestAnchor = items;
                }
            }
            // Shapeless recipes carry no size limits and need one non-empty slot per ingredient,
            // so a 4-ingredient recipe is tested only against exactly 4 non-empty slots.
            short exactSlots = (short) Math.min(Short.MAX_VALUE, ingredients.size());
            return new CraftingAnalysis(bestAnchor, (byte) 0, (byte) 0, exactSlots);
        }
        return CraftingAnalysis.UNINDEXED;
    }

    /**
     * Returns null for a null, non-vanilla or stack-less ingredient, which keeps that ingredient
     * from serving as an anchor.
     */
    private static Item[] extractVanillaAnchorItems(Ingredient ingredient) {
        if (ingredient == null || !ingredient.isVanilla()) {
            return null;
        }
        ItemStack[] stacks = ingredient.m_43908_();
        if (stacks.length == 0) return null;
        return extractDistinctNonAirItems(stacks);
    }

    /**
     * A null stack, a stack with m_41619_ true, or Items.f_41852_ rejects the whole ingredient
     * instead of being skipped; duplicates collapse by identity and the array is trimmed to the
     * distinct count.
     */
    private static Item[] extractDistinctNonAirItems(ItemStack[] stacks) {
        if (stacks.length == 0) return null;
        if (stacks.length == 1) {
            ItemStack s = stacks[0];
            if (s == null || s.m_41619_()) return null;
            Item item = s.m_41720_();
            return item == Items.f_41852_ ? null : new Item[]{ item };
        }
        Item[] items = new Item[stacks.length];
        int count = 0;
        for (ItemStack s : stacks) {
            if (s == null || s.m_41619_()) return null;
            Item item = s.m_41720_();
            if (item == Items.f_41852_) return null;
            if (!containsIdentity(items, count, item)) {
                items[count++] = item;
            }
        }
        if (count == 0) return null;
        return count == items.length ? items : Arrays.copyOf(items, count);
    }

    /**
     * One immutable record per recipe, shared across buckets; order is its map position, used for
     * first-match choice, dedup and sorting.
     */
    private static final class Entry {
        final int order;
        final Recipe<?> recipe;
        final byte minWidth;
        final byte minHeight;
        final short exactNonEmptySlots;

        Entry(int order, Recipe<?> recipe, byte minWidth, byte minHeight, short exactNonEmptySlots) {
            this.order = order;
            this.recipe = recipe;
            this.minWidth = minWidth;
            this.minHeight = minHeight;
            this.exactNonEmptySlots = exactNonEmptySlots;
        }

        /**
         * A negative exact count skips the slot check, and the grid check runs only when minWidth
         * is above zero. Example: minimums 3 and 3 against a 2 by 2 grid fail, while a
         * non-crafting container passes with Integer.MAX_VALUE dimensions.
         */
        boolean passesPrefilter(int nonEmptySlots, int gridWidth, int gridHeight) {
            if (exactNonEmptySlots >= 0 && nonEmptySlots != exactNonEmptySlots) return false;
            if (minWidth > 0 && (gridWidth < minWidth || gridHeight < minHeight)) return false;
            return true;
        }
    }

    /**
     * UNINDEXED has no anchor and no limits, so its recipe goes to alwaysCheck and is tested by
     * every crafting query.
     */
    private record CraftingAnalysis(Item[] anchor, byte minWidth, byte minHeight, short exactNonEmptySlots) {
        static final CraftingAnalysis UNINDEXED = new CraftingAnalysis(null, (byte) 0, (byte) 0, (short) -1);
    }

    /**
     * Pairs a match with its map order so finalizeSortedMatches can restore map order.
     */
    private record OrderedMatch<T>(int order, T recipe) {}
}
