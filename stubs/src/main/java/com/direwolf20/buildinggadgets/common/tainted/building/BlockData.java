// Stand-in for Building Gadgets (com.direwolf20.buildinggadgets.common.tainted.building.BlockData): only the members the mod uses.
package com.direwolf20.buildinggadgets.common.tainted.building;

import net.minecraft.world.level.block.state.BlockState;

public record BlockData(BlockState state) {
}
