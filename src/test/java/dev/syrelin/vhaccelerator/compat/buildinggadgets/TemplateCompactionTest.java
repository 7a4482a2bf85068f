/*
 * Tests the template compaction helpers through their own entry points. PackedTemplatePositions
 * replaces a template's map with a one-entry marker that resolves back to the full map.
 * CompactTemplateLookup gives a JDK-backed ImmutableMap a slot table that answers lookups the same
 * way. blocks builds maps in which runs of positions share one BlockData instance.
 * assertSameEntries compares keys by equality and values by identity in iteration order, so both
 * order and instance sharing must survive compaction.
 */
package dev.syrelin.vhaccelerator.compat.buildinggadgets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.direwolf20.buildinggadgets.common.tainted.building.BlockData;
import com.direwolf20.buildinggadgets.common.tainted.building.Region;
import com.direwolf20.buildinggadgets.common.tainted.template.Template;
import com.direwolf20.buildinggadgets.common.tainted.template.TemplateHeader;
import com.google.common.collect.ImmutableMap;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** The template compaction the hash-pinned Building Gadgets group would install, through its own entry points. */
class TemplateCompactionTest {
    /** count positions; states are distinct instances, each used by `repeat` consecutive positions. */
    private static ImmutableMap<BlockPos, BlockData> blocks(int count, int repeat) {
        ImmutableMap.Builder<BlockPos, BlockData> builder = ImmutableMap.builder();
        BlockData state = null;
        for (int i = 0; i < count; i++) {
            // A new instance starts whenever i % repeat is 0, so repeat 100 over 600 positions
            // gives 6 instances and repeat 1 gives 600.
            if (i % repeat == 0) state = new BlockData(Blocks.AIR.m_49966_());
            // x cycles through -8 to 8, z steps every 17 positions and y every 289 = 17*17, with z
            // just under 30,000,000; for example, i = 18 gives (-7, -64, 29,999,984), and 600
            // positions reach y -62.
            builder.put(new BlockPos(i % 17 - 8, i / 289 - 64, i / 17 % 17 + 30_000_000 - 17), state);
        }
        return builder.build();
    }

    private static void assertSameEntries(Map<BlockPos, ?> expected, Iterator<? extends Map.Entry<?, ?>> actual) {
        for (Map.Entry<BlockPos, ?> entry : expected.entrySet()) {
            // next() throws when actual is shorter than expected, and the hasNext check below
            // catches one that is longer.
            Map.Entry<?, ?> next = actual.next();
            assertEquals(entry.getKey(), next.getKey());
            assertSame(entry.getValue(), next.getValue());
        }
        assertFalse(actual.hasNext());
    }

    @Test
    void aPackedTemplateGivesBackEveryPositionAndStateInstanceInOrder() throws Exception {
        Field field = Template.class.getDeclaredField("map");
        field.setAccessible(true);
        // 3 states fit byte ids, 600 need char ids.
        for (int repeat : new int[] {100, 1}) {
            ImmutableMap<BlockPos, BlockData> blocks = blocks(600, repeat);
            Template template = new Template(blocks, new TemplateHeader("t", new Region(-8, -64, 0, 8, -62, 0)));
            // The first install returns true; the second, below, returns false because the field
            // already holds a marker.
            assertTrue(PackedTemplatePositions.installNow(template, field));
            ImmutableMap<?, ?> marker = (ImmutableMap<?, ?>) field.get(template);
            assertTrue(PackedTemplatePositions.isMarker(marker));
            // The marker is a one-entry map, yet resolve and entries must both give back all 600
            // entries, with the same instances in the same order.
            assertEquals(1, marker.size());
            assertSameEntries(blocks, PackedTemplatePositions.resolve((ImmutableMap<BlockPos, ?>) marker).entrySet().iterator());
            assertSameEntries(blocks, PackedTemplatePositions.entries(marker.entrySet()));
            assertFalse(PackedTemplatePositions.installNow(template, field));
        }
        ImmutableMap<BlockPos, BlockData> seven = blocks(7, 1);
        // Seven positions are not packed: pack returns null, and entries must still yield the
        // plain map's entries unchanged.
        assertNull(PackedTemplatePositions.pack(seven));
        assertSameEntries(seven, PackedTemplatePositions.entries(seven.entrySet()));
        // A one-entry map with some other position and a string value must not be taken for a
        // marker.
        assertFalse(PackedTemplatePositions.isMarker(ImmutableMap.of(new BlockPos(-33554432, -2048, 33554431), "x")));
    }

    @Test
    void aJdkBackedTemplateMapGetsTheSlotTableWithTheSameAnswers() throws Exception {
        ImmutableMap<BlockPos, BlockData> regular = blocks(300, 7);
        ImmutableMap.Builder<BlockPos, BlockData> builder = ImmutableMap.builder();
        builder.putAll(regular);
        // buildJdkBacked is not public, so it is reached by reflection to get the JDK-backed map
        // variant that install targets.
        Method jdkBacked = ImmutableMap.Builder.class.getDeclaredMethod("buildJdkBacked");
        jdkBacked.setAccessible(true);
        @SuppressWarnings("unchecked")
        ImmutableMap<BlockPos, BlockData> map = (ImmutableMap<BlockPos, BlockData>) jdkBacked.invoke(builder);
        // install refuses the regular map, accepts the JDK-backed one once, and refuses to install
        // on it twice.
        assertFalse(CompactTemplateLookup.install(regular));
        assertTrue(CompactTemplateLookup.install(map));
        assertFalse(CompactTemplateLookup.install(map));
        List<BlockPos> keys = new ArrayList<>(regular.keySet());
        for (BlockPos key : keys) {
            assertSame(regular.get(key), map.get(key));
            // A freshly built, equal BlockPos must find the same instance, so lookups match by
            // coordinates and not by key identity.
            assertSame(regular.get(key), map.get(new BlockPos(key.m_123341_(), key.m_123342_(), key.m_123343_())));
        }
        // x 9 is outside the -8 to 8 range that blocks uses, so the position is absent; a key that
        // is not a BlockPos also gives null instead of throwing.
        assertNull(map.get(new BlockPos(9, -64, 29_999_983)));
        assertNull(map.get("not a position"));
        assertSameEntries(regular, map.entrySet().iterator());
    }
}
