// Stand-in for Building Gadgets (com.direwolf20.buildinggadgets.common.tainted.building.view.PositionalBuildView): only the members the mod uses.
package com.direwolf20.buildinggadgets.common.tainted.building.view;

import com.direwolf20.buildinggadgets.common.tainted.building.BlockData;
import com.direwolf20.buildinggadgets.common.tainted.building.Region;

import java.util.Map;

import net.minecraft.core.BlockPos;

public final class PositionalBuildView {
    private final BuildContext context;
    private final Map<BlockPos, BlockData> map;
    private final Region boundingBox;

    private PositionalBuildView(BuildContext context, Map<BlockPos, BlockData> map, Region boundingBox) {
        this.context = context;
        this.map = map;
        this.boundingBox = boundingBox;
    }

    public static PositionalBuildView createUnsafe(BuildContext context, Map<BlockPos, BlockData> map, Region boundingBox) {
        return new PositionalBuildView(context, map, boundingBox);
    }

    public Region getBoundingBox() {
        return boundingBox;
    }

    public BlockData getBlockData(BlockPos pos) {
        return map.get(pos);
    }

    public int size() {
        return map.size();
    }
}
