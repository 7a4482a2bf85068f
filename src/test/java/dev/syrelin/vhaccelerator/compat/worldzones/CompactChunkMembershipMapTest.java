/*
 * Checks the compacted chunk-to-zone membership map in two ways. The first test loads two
 * overlapping zones from NBT and records getZones results over a grid of positions. It then
 * compacts through WorldZonesCompaction.compactOwned and confirms that the private chunkToZones
 * field now holds the returned map and that every lookup is unchanged. The second test drives
 * CompactChunkMembershipMap.copyOf directly. It covers which sets are inlined and which are kept
 * by reference, what happens when an inline view is changed, and which source maps are refused
 * with null.
 */
package dev.syrelin.vhaccelerator.compat.worldzones;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import iskallia.vault.core.world.storage.WorldZone;
import iskallia.vault.core.world.storage.WorldZones;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;
import it.unimi.dsi.fastutil.ints.IntSets;
import it.unimi.dsi.fastutil.longs.Long2ObjectArrayMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;

import org.junit.jupiter.api.Test;

/** The compaction the hash-pinned WorldZones group would install, through its own entry points. */
class CompactChunkMembershipMapTest {
    /**
     * Positions run from -8 to 76 in steps of 6 on both x and z, which is 15 by 15 = 225 lookups
     * at y = 5, covering blocks outside both zones, inside each zone and in their overlap.
     */
    private static List<List<WorldZone>> lookups(WorldZones zones) {
        List<List<WorldZone>> found = new ArrayList<>();
        for (int x = -8; x < 80; x += 6) for (int z = -8; z < 80; z += 6) found.add(zones.getZones(new BlockPos(x, 5, z)));
        return found;
    }

    @Test
    void compactingLoadedZonesInlinesSingleMembersAndKeepsEveryLookup() throws Exception {
        ListTag list = new ListTag();
        // On each horizontal axis, blocks 0..47 span chunks 0 to 2 and blocks 32..63 span chunks 2
        // to 3, so the two zones share only chunk (2, 2).
        list.add(new IntArrayTag(new int[] {0, 0, 0, 47, 10, 47}));
        list.add(new IntArrayTag(new int[] {32, 0, 32, 63, 10, 63}));
        CompoundTag nbt = new CompoundTag();
        nbt.m_128365_("zones", list);
        WorldZones zones = new WorldZones();
        zones.readNbt(nbt);
        List<List<WorldZone>> before = lookups(zones);
        CompactChunkMembershipMap compact = WorldZonesCompaction.compactOwned(zones);
        // Reading the private field by reflection shows that compactOwned installed its result
        // inside the WorldZones object and did not just return a copy.
        Field field = WorldZones.class.getDeclaredField("chunkToZones");
        field.setAccessible(true);
        assertSame(compact, field.get(zones));
        // 3x3 and 2x2 chunks sharing one chunk: 11 single members inline, the shared chunk as it was.
        assertEquals(11, compact.inlineCount());
        assertEquals(1, compact.originalCount());
        // The list comparison is ordered, so each position must give the same zones in the same
        // order as before compaction.
        assertEquals(before, lookups(zones));
        // A null WorldZones yields null and does not throw.
        assertNull(WorldZonesCompaction.compactOwned(null));
    }

    private static IntSet single(int member) {
        IntSet set = new IntOpenHashSet();
        set.add(member);
        return set;
    }

    @Test
    void inlineViewsMoveWhenChangedAndOnlyExactDefaultMapsAreCopied() {
        Long2ObjectOpenHashMap<IntSet> source = new Long2ObjectOpenHashMap<>();
        source.put(1L, single(5));
        source.put(2L, single(0));
        // The one-member set created with capacity 100 is not inlined; the same instance is handed
        // back for key 3, so only two of the three entries are inlined.
        IntSet presized = new IntOpenHashSet(100);
        presized.add(7);
        source.put(3L, presized);
        CompactChunkMembershipMap map = CompactChunkMembershipMap.copyOf(source);
        assertEquals(2, map.inlineCount());
        assertSame(presized, map.get(3L));
        assertTrue(map.get(1L).contains(5) && map.get(1L).size() == 1);
        // Copying a map that is already compact keeps both inlined entries.
        assertEquals(2, CompactChunkMembershipMap.copyOf(map).inlineCount());

        // Adding to the inline view of key 1 succeeds and moves that entry out of inline storage,
        // which drops the inline count to 1, and the map now holds {5, 6} for the key.
        assertTrue(map.get(1L).add(6));
        assertEquals(1, map.inlineCount());
        assertEquals(new IntOpenHashSet(new int[] {5, 6}), map.get(1L));
        // Removing the only member of key 2 removes the key itself, leaving keys 1 and 3.
        assertTrue(map.get(2L).remove(0));
        assertFalse(map.containsKey(2L));
        assertEquals(2, map.size());

        // copyOf returns null when the source's default value is not null, when any value is null,
        // or when the source is not a Long2ObjectOpenHashMap.
        source.defaultReturnValue(IntSets.EMPTY_SET);
        assertNull(CompactChunkMembershipMap.copyOf(source));
        source.defaultReturnValue(null);
        source.put(4L, null);
        assertNull(CompactChunkMembershipMap.copyOf(source));
        assertNull(CompactChunkMembershipMap.copyOf(new Long2ObjectArrayMap<>()));
    }
}
