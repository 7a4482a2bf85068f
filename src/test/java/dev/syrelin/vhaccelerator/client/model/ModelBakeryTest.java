package dev.syrelin.vhaccelerator.client.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.syrelin.vhaccelerator.TestLaunch;

import java.util.Map;

import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.client.resources.model.UnbakedModel;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;

public class ModelBakeryTest {
    // Counts the game's model loads. Tests hold it by this type, never as ModelBakery, so verifying a test class loads
    // no game class before the launcher boots.
    public static final class CountingBakery extends ModelBakery {
        public int loads;

        @Override
        public UnbakedModel getModel(ResourceLocation location) {
            loads++;
            return super.getModel(location);
        }
    }

    @Test
    void cachedTopLevelModelsArePromotedWithoutLoadingAndTheLoadMapsCanBeReleased() throws Exception {
        TestLaunch.client("", "");
        CountingBakery bakery = new CountingBakery();
        BakeryRetention retention = (BakeryRetention) (Object) bakery;
        ModelResourceLocation stone = new ModelResourceLocation(new ResourceLocation("minecraft", "stone"), "");
        bakery.loadTopLevel(stone);
        UnbakedModel model = (UnbakedModel) retention.vhaccelerator$topLevelModels().get(stone);
        bakery.bakeModels();
        Map<?, ?> baked = retention.vhaccelerator$bakedTopLevelModels();
        assertEquals(1, retention.vhaccelerator$releaseLoadMaps(false));
        assertTrue(retention.vhaccelerator$topLevelModels().isEmpty());
        assertEquals(1, retention.vhaccelerator$bakedCache().size());
        assertEquals(2, retention.vhaccelerator$releaseLoadMaps(true));
        assertTrue(retention.vhaccelerator$bakedCache().isEmpty());
        assertSame(baked, retention.vhaccelerator$bakedTopLevelModels());

        // Still in the unbaked cache: promoted to the top-level map without a second load.
        bakery.loadTopLevel(stone);
        assertEquals(1, bakery.loads);
        assertSame(model, retention.vhaccelerator$topLevelModels().get(stone));
        assertSame(model, retention.vhaccelerator$unbakedCache().get(stone));
    }
}
