// Stand-in for Minecraft 1.18.2 (net.minecraft.client.resources.model.ModelBakery): only the members the mod uses.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.block.model.BlockModel;
import net.minecraft.resources.ResourceLocation;

public class ModelBakery {
    private final Map<ResourceLocation, UnbakedModel> f_119212_ = new HashMap<>();
    private final Map<ResourceLocation, BakedModel> f_119213_ = new HashMap<>();
    private final Map<ResourceLocation, UnbakedModel> f_119214_ = new HashMap<>();
    private final Map<ResourceLocation, BakedModel> f_119215_ = new HashMap<>();

    // Unknown models load as an empty block model named after their location.
    public UnbakedModel getModel(ResourceLocation location) {
        // The game parses the model file here, substituting its missing model on failure.
        return f_119212_.computeIfAbsent(location, key -> {
            BlockModel model = new BlockModel();
            model.f_111416_ = key.toString();
            return model;
        });
    }

    public void loadTopLevel(ModelResourceLocation location) {
        UnbakedModel model = getModel(location);
        f_119212_.put(location, model);
        f_119214_.put(location, model);
    }

    // Bakes every top-level model once, through the baked cache.
    public void bakeModels() {
        // Unlike the game, no quads are baked; each entry is an empty model.
        f_119214_.forEach((location, model) -> f_119215_.put(location, f_119213_.computeIfAbsent(location, key -> new BakedModel() {
        })));
    }
}
