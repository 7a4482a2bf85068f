// Stand-in for Minecraft 1.18.2 (net.minecraft.client.resources.model.UnbakedModel): only the members the mod uses.
package net.minecraft.client.resources.model;

public interface UnbakedModel {
}
