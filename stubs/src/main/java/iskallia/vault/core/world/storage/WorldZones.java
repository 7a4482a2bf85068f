// Stand-in for Vault Hunters (iskallia.vault.core.world.storage.WorldZones): only the members the mod uses.
package iskallia.vault.core.world.storage;

import iskallia.vault.core.net.BitBuffer;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;

public class WorldZones {
    private final List<WorldZone> zones = new ArrayList<>();
    private Long2ObjectMap<IntSet> chunkToZones = new Long2ObjectOpenHashMap<>();

    public void readNbt(CompoundTag nbt) {
        zones.clear();
        ListTag list = (ListTag) nbt.m_128423_("zones");
        for (int i = 0; list != null && i < list.size(); i++) {
            int[] b = ((IntArrayTag) list.get(i)).m_128648_();
            zones.add(new WorldZone(new BlockCuboid(b[0], b[1], b[2], b[3], b[4], b[5])));
        }
        index();
    }

    public void readBits(BitBuffer buffer) {
        zones.clear();
        for (int i = buffer.readInt(); i > 0; i--) {
            zones.add(new WorldZone(new BlockCuboid(buffer.readInt(), buffer.readInt(), buffer.readInt(),
                    buffer.readInt(), buffer.readInt(), buffer.readInt())));
        }
        index();
    }

    public List<WorldZone> getZones(BlockPos pos) {
        List<WorldZone> result = new ArrayList<>();
        IntSet members = chunkToZones.get(chunk(pos.m_123341_() >> 4, pos.m_123343_() >> 4));
        if (members != null) {
            members.forEach((int index) -> {
                if (zones.get(index).getCuboid().contains(pos)) {
                    result.add(zones.get(index));
                }
            });
        }
        return result;
    }

    private void index() {
        Long2ObjectMap<IntSet> map = new Long2ObjectOpenHashMap<>();
        for (int i = 0; i < zones.size(); i++) {
            BlockCuboid c = zones.get(i).getCuboid();
            for (int x = c.minX >> 4; x <= c.maxX >> 4; x++) {
                for (int z = c.minZ >> 4; z <= c.maxZ >> 4; z++) {
                    map.computeIfAbsent(chunk(x, z), key -> new IntOpenHashSet()).add(i);
                }
            }
        }
        chunkToZones = map;
    }

    private static long chunk(int x, int z) {
        return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32;
    }
}
