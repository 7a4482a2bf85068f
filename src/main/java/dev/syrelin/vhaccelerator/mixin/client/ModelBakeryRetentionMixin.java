/*
 * Implements BakeryRetention on ModelBakery by exposing its four model maps and letting callers
 * replace two of them with empty maps. The getters return the live shadowed maps, not copies, so
 * changes made through them reach the bakery.
 */
package dev.syrelin.vhaccelerator.mixin.client;

import dev.syrelin.vhaccelerator.client.model.BakeryRetention;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.client.resources.model.UnbakedModel;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(ModelBakery.class)
public abstract class ModelBakeryRetentionMixin implements BakeryRetention {
    @Shadow
    @Mutable
    @Final
    private Map<ResourceLocation, UnbakedModel> f_119212_;

    @Shadow
    @Mutable
    @Final
    private Map<?, BakedModel> f_119213_;

    @Shadow
    @Mutable
    @Final
    private Map<ResourceLocation, UnbakedModel> f_119214_;

    @Shadow
    @Mutable
    @Final
    private Map<ResourceLocation, BakedModel> f_119215_;

    @Override
    public Map<?, ?> vhaccelerator$unbakedCache() {
        return this.f_119212_;
    }

    @Override
    public Map<?, ?> vhaccelerator$bakedCache() {
        return this.f_119213_;
    }

    @Override
    public Map<?, ?> vhaccelerator$topLevelModels() {
        return this.f_119214_;
    }

    @Override
    public Map<?, ?> vhaccelerator$bakedTopLevelModels() {
        return this.f_119215_;
    }

    @Override
    public int vhaccelerator$releaseLoadMaps(boolean includeBakedCache) {
        // Each size is read before its map is replaced. With 120 entries in f_119214_ and 300 in
        // f_119213_, passing true returns 420; passing false returns 120 and leaves f_119213_ as
        // it was.
        int released = this.f_119214_.size();
        this.f_119214_ = new HashMap<>();
        if (includeBakedCache) {
            released += this.f_119213_.size();
            this.f_119213_ = new HashMap<>();
        }
        return released;
    }
}
