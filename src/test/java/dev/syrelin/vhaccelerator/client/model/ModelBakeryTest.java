/*
 * Exercises the BakeryRetention accessors that the bakery exposes, by loading stone as a top-level
 * model, baking, releasing the load maps and loading again. The cast goes through Object because
 * CountingModelBakery is final and does not itself implement BakeryRetention, so a direct cast
 * would not compile. After a release with true, the top-level and baked caches are empty but the
 * baked top-level map is the same instance. Loading stone again reuses the unbaked cache entry, so
 * the counter still reads one load.
 */
package dev.syrelin.vhaccelerator.client.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.syrelin.vhaccelerator.TestLaunch;

import java.util.Map;

import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.client.resources.model.UnbakedModel;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;

class ModelBakeryTest {
    @Test
    void cachedTopLevelModelsArePromotedWithoutLoadingAndTheLoadMapsCanBeReleased() throws Exception {
        TestLaunch.client("", "");
        CountingModelBakery bakery = new CountingModelBakery();
        BakeryRetention retention = (BakeryRetention) (Object) bakery;
        ModelResourceLocation stone = new ModelResourceLocation(new ResourceLocation("minecraft", "stone"), "");
        bakery.loadTopLevel(stone);
        // The unbaked model is kept so later assertSame checks can prove that the second load
        // reuses this exact instance.
        UnbakedModel model = (UnbakedModel) retention.vhaccelerator$topLevelModels().get(stone);
        bakery.bakeModels();
        Map<?, ?> baked = retention.vhaccelerator$bakedTopLevelModels();
        // Releasing with true reports 2 and empties both caches; the release with false at the end
        // reports 1 and leaves the baked cache's single entry.
        assertEquals(2, retention.vhaccelerator$releaseLoadMaps(true));
        assertTrue(retention.vhaccelerator$topLevelModels().isEmpty() && retention.vhaccelerator$bakedCache().isEmpty());
        assertSame(baked, retention.vhaccelerator$bakedTopLevelModels());

        // Still in the unbaked cache: promoted to the top-level map without a second load.
        bakery.loadTopLevel(stone);
        // loads stays 1 because the second loadTopLevel found stone in the unbaked cache and never
        // reached getModel.
        assertEquals(1, bakery.loads);
        assertSame(model, retention.vhaccelerator$topLevelModels().get(stone));
        assertSame(model, retention.vhaccelerator$unbakedCache().get(stone));

        bakery.bakeModels();
        assertEquals(1, retention.vhaccelerator$releaseLoadMaps(false));
        assertEquals(1, retention.vhaccelerator$bakedCache().size());
    }
}
