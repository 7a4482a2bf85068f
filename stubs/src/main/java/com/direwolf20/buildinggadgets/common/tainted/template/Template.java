// Stand-in for Building Gadgets (com.direwolf20.buildinggadgets.common.tainted.template.Template): only the members the mod uses.
package com.direwolf20.buildinggadgets.common.tainted.template;

import com.direwolf20.buildinggadgets.common.tainted.building.BlockData;
import com.direwolf20.buildinggadgets.common.tainted.building.Region;
import com.direwolf20.buildinggadgets.common.tainted.building.view.BuildContext;
import com.direwolf20.buildinggadgets.common.tainted.building.view.PositionalBuildView;
import com.google.common.collect.ImmutableMap;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

public final class Template {
    private final ImmutableMap<BlockPos, BlockData> map;
    private final TemplateHeader header;

    public Template(ImmutableMap<BlockPos, BlockData> map, TemplateHeader header) {
        this.map = map;
        this.header = header;
    }

    public static Template deserialize(CompoundTag nbt, TemplateHeader header, boolean persisted) {
        ListTag names = (ListTag) nbt.m_128423_("palette");
        BlockState[] palette = new BlockState[names.size()];
        for (int i = 0; i < palette.length; i++) {
            String name = names.get(i).m_7916_();
            int split = name.lastIndexOf('#');
            for (Block block : Registry.f_122824_) {
                if (Registry.f_122824_.m_7981_(block).toString().equals(name.substring(0, split))) {
                    palette[i] = block.m_49965_().m_61056_().get(Integer.parseInt(name.substring(split + 1)));
                }
            }
        }
        long[] positions = ((LongArrayTag) nbt.m_128423_("pos")).m_128851_();
        int[] states = ((IntArrayTag) nbt.m_128423_("state")).m_128648_();
        ImmutableMap.Builder<BlockPos, BlockData> builder = ImmutableMap.builder();
        for (int i = 0; i < positions.length; i++) {
            builder.put(BlockPos.m_122022_(positions[i]), new BlockData(palette[states[i]]));
        }
        return new Template(builder.build(), header);
    }

    public TemplateHeader getHeader() {
        return header;
    }

    public CompoundTag serialize(boolean persisted) {
        List<BlockState> palette = new ArrayList<>();
        LongArrayList positions = new LongArrayList();
        IntArrayList states = new IntArrayList();
        for (Map.Entry<BlockPos, BlockData> entry : normalize().map.entrySet()) {
            positions.add(entry.getKey().m_121878_());
            int id = palette.indexOf(entry.getValue().state());
            if (id < 0) {
                id = palette.size();
                palette.add(entry.getValue().state());
            }
            states.add(id);
        }
        ListTag names = new ListTag();
        for (BlockState state : palette) {
            Block block = state.getBlock();
            names.add(new StringTag(Registry.f_122824_.m_7981_(block) + "#" + block.m_49965_().m_61056_().indexOf(state)));
        }
        CompoundTag nbt = new CompoundTag();
        nbt.m_128365_("palette", names);
        nbt.m_128365_("pos", new LongArrayTag(positions.toLongArray()));
        nbt.m_128365_("state", new IntArrayTag(states.toIntArray()));
        return nbt;
    }

    public Template normalize() {
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        for (Map.Entry<BlockPos, BlockData> entry : map.entrySet()) {
            minX = Math.min(minX, entry.getKey().m_123341_());
            minY = Math.min(minY, entry.getKey().m_123342_());
            minZ = Math.min(minZ, entry.getKey().m_123343_());
        }
        if (minX == Integer.MAX_VALUE || minX == 0 && minY == 0 && minZ == 0) {
            return this;
        }
        Builder builder = new Builder();
        for (Map.Entry<BlockPos, BlockData> entry : map.entrySet()) {
            BlockPos pos = entry.getKey();
            builder.put(pos.m_123341_() - minX, pos.m_123342_() - minY, pos.m_123343_() - minZ, entry.getValue());
        }
        return builder.build(header.name());
    }

    public Template rotate(Direction.Axis axis, Rotation rotation) {
        if (rotation.ordinal() == 0) {
            return this;
        }
        Builder builder = new Builder();
        for (Map.Entry<BlockPos, BlockData> entry : map.entrySet()) {
            int[] c = {entry.getKey().m_123341_(), entry.getKey().m_123342_(), entry.getKey().m_123343_()};
            int a = axis.ordinal() == 0 ? 1 : 0;
            int b = axis.ordinal() == 2 ? 1 : 2;
            for (int turn = 0; turn < rotation.ordinal(); turn++) {
                int old = c[a];
                c[a] = -c[b];
                c[b] = old;
            }
            // Each block keeps its state unturned; Building Gadgets also rotates the block data
            // along with its position.
            builder.put(c[0], c[1], c[2], entry.getValue());
        }
        return builder.build(header.name());
    }

    public Template mirror(Direction.Axis axis) {
        Builder builder = new Builder();
        for (Map.Entry<BlockPos, BlockData> entry : map.entrySet()) {
            int[] c = {entry.getKey().m_123341_(), entry.getKey().m_123342_(), entry.getKey().m_123343_()};
            c[axis.ordinal()] = -c[axis.ordinal()];
            // The block state is not mirrored here, unlike Building Gadgets, which mirrors the
            // block data too.
            builder.put(c[0], c[1], c[2], entry.getValue());
        }
        return builder.build(header.name());
    }

    public Template replace(BlockData from, BlockData to) {
        Builder builder = new Builder();
        for (Map.Entry<BlockPos, BlockData> entry : map.entrySet()) {
            BlockPos pos = entry.getKey();
            builder.put(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), from.equals(entry.getValue()) ? to : entry.getValue());
        }
        return builder.build(header.name());
    }

    public PositionalBuildView createViewInContext(BuildContext context) {
        return PositionalBuildView.createUnsafe(context, map, header.boundingBox());
    }

    private static final class Builder {
        private final ImmutableMap.Builder<BlockPos, BlockData> entries = ImmutableMap.builder();
        private final int[] min = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE};
        private final int[] max = {Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};

        void put(int x, int y, int z, BlockData data) {
            entries.put(new BlockPos(x, y, z), data);
            int[] c = {x, y, z};
            for (int i = 0; i < 3; i++) {
                min[i] = Math.min(min[i], c[i]);
                max[i] = Math.max(max[i], c[i]);
            }
        }

        Template build(String name) {
            return new Template(entries.build(), new TemplateHeader(name,
                    new Region(min[0], min[1], min[2], max[0], max[1], max[2])));
        }
    }
}
