// Stand-in for Minecraft 1.18.2 (net.minecraft.world.level.block.state.BlockState): only the members the mod uses.
package net.minecraft.world.level.block.state;

import com.google.common.collect.ImmutableMap;
import com.mojang.serialization.MapCodec;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.Property;

public class BlockState extends StateHolder<Block, BlockState> {
    public BlockState(Block owner, ImmutableMap<Property<?>, Comparable<?>> values, MapCodec<BlockState> propertiesCodec) {
        super(owner, values, propertiesCodec);
    }

    public Block getBlock() {
        return this.owner;
    }

    public boolean isAir() {
        // Only Blocks.AIR counts as air in this stub, whereas in Minecraft cave air and void air
        // also report isAir as true.
        return this.owner == Blocks.AIR;
    }
}
