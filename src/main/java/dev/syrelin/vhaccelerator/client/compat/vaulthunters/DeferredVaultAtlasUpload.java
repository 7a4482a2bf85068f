package dev.syrelin.vhaccelerator.client.compat.vaulthunters;

import net.minecraft.client.renderer.texture.TextureAtlas;

public interface DeferredVaultAtlasUpload {
    void vhaccelerator$uploadVaultAtlas(TextureAtlas.Preparations preparations);
}
