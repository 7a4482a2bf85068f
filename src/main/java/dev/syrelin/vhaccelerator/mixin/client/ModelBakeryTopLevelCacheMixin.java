/*
 * Short-circuits ModelBakery.loadTopLevel when the requested location already has an entry in
 * f_119212_. That entry is put into f_119214_ under the same location, and the original body is
 * cancelled. If optimizations are disabled, the promoteCachedTopLevelModels launch value is off,
 * or no cached entry exists, the original method runs unchanged.
 */
package dev.syrelin.vhaccelerator.mixin.client;

import dev.syrelin.vhaccelerator.client.VHAcceleratorClientConfig;

import java.util.Map;

import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.client.resources.model.UnbakedModel;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ModelBakery.class)
public abstract class ModelBakeryTopLevelCacheMixin {
    @Shadow
    @Final
    private Map<ResourceLocation, UnbakedModel> f_119212_;

    @Shadow
    @Final
    private Map<ResourceLocation, UnbakedModel> f_119214_;

    @Inject(method = "loadTopLevel", at = @At("HEAD"), cancellable = true)
    private void vhaccelerator$promoteLoadedModel(ModelResourceLocation location, CallbackInfo callback) {
        if (!VHAcceleratorClientConfig.optimizationsEnabled()
                || !VHAcceleratorClientConfig.launchValue(
                        VHAcceleratorClientConfig.VALUES.promoteCachedTopLevelModels)) {
            return;
        }
        // The ModelResourceLocation is used directly as the key, since put accepts it as a
        // ResourceLocation. A null result means a miss, which falls through to vanilla loading; a
        // null value stored in the map is treated the same way.
        UnbakedModel cached = this.f_119212_.get(location);
        if (cached != null) {
            this.f_119214_.put(location, cached);
            callback.cancel();
        }
    }
}
