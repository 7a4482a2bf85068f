// Stand-in for Minecraft 1.18.2 (net.minecraft.client.renderer.texture.TextureAtlas): only the members the mod uses.
package net.minecraft.client.renderer.texture;

public class TextureAtlas {
    public static class Preparations {
    }
}
