// Stand-in for Minecraft 1.18.2 (net.minecraft.client.renderer.block.model.BlockModel): only the members the mod uses.
package net.minecraft.client.renderer.block.model;

import net.minecraft.client.resources.model.UnbakedModel;

public class BlockModel implements UnbakedModel {
    public String f_111416_ = "";
}
