/*
 * A ModelBakery subclass that counts every getModel call in loads and then defers to the game's
 * own lookup, so a test can tell whether a model was fetched a second time.
 */
package dev.syrelin.vhaccelerator.client.model;

import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.client.resources.model.UnbakedModel;
import net.minecraft.resources.ResourceLocation;

/**
 * The game's model bakery, counting its model loads. Tests hold it by this type, never as ModelBakery, so verifying a test
 * class loads no game class before the launcher boots.
 */
public final class CountingModelBakery extends ModelBakery {
    /**
     * Counts every call whether or not the parent lookup fetches anything; tests read it directly.
     */
    public int loads;

    @Override
    public UnbakedModel getModel(ResourceLocation location) {
        loads++;
        return super.getModel(location);
    }
}
