// Stand-in for Minecraft 1.18.2 (net.minecraft.client.renderer.block.model.BlockModelDefinition): only the members the mod uses.
package net.minecraft.client.renderer.block.model;

public class BlockModelDefinition {
}
