/*
 * Access to the model bakery's unbaked, baked and top-level maps through prefixed method names,
 * plus a release call that swaps them out and counts the dropped entries.
 */
package dev.syrelin.vhaccelerator.client.model;

import java.util.Map;

/** The model bakery's load-time maps, and a way to drop them once baking is done. */
public interface BakeryRetention {
    Map<?, ?> vhaccelerator$unbakedCache();

    Map<?, ?> vhaccelerator$bakedCache();

    Map<?, ?> vhaccelerator$topLevelModels();

    Map<?, ?> vhaccelerator$bakedTopLevelModels();

    /** Replaces the top-level map (and the baked cache when asked) and returns how many entries were dropped. */
    int vhaccelerator$releaseLoadMaps(boolean includeBakedCache);
}
