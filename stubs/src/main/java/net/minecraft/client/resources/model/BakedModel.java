// Stand-in for Minecraft 1.18.2 (net.minecraft.client.resources.model.BakedModel): only the members the mod uses.
package net.minecraft.client.resources.model;

public interface BakedModel {
}
