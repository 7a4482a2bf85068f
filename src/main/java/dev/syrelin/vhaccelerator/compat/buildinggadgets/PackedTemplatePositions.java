/*
 * Packs a Building Gadgets position-to-state ImmutableMap into parallel arrays and stores it back
 * in the template's field as a one-entry ImmutableMap whose only value is the packed object. pack
 * copies each position into a long and each state into an identity-deduplicated palette, then
 * replays the source map to confirm the same positions and state identities before returning that
 * marker map. installNow and installDeferred swap the field only while it still holds the map that
 * was packed. Readers detect the marker and then stream entries, pass a live view to the Building
 * Gadgets factory through createView, or rebuild an ordinary map through resolve.
 */
package dev.syrelin.vhaccelerator.compat.buildinggadgets;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.UnmodifiableIterator;
import com.mojang.logging.LogUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.core.BlockPos;

import org.slf4j.Logger;

/**
 * Verified byte-, char-, and int-indexed replacement for Building Gadgets' immutable world-to-state
 * template maps.
 *
 * <p>Positions are copied into a primitive block-position array and their state objects
 * are indexed in first-seen identity order. Installation retains the original map unless every
 * packed entry resolves to exactly the same position and state-object identity. Packed maps are
 * installed as one-entry markers.
 */
public final class PackedTemplatePositions {
    /**
     * Maps with fewer entries than this are never packed; pack returns null for them.
     */
    static final int MINIMUM_SIZE = 8;

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Set by the first warnOnce call, so at most one warning is logged for the life of the class,
     * whatever the reason.
     */
    private static final AtomicBoolean WARNED = new AtomicBoolean();

    /**
     * Marker entries are recognised by this exact instance: of compares keys with ==, while
     * isMarker and resolve call get on it.
     */
    private static final BlockPos MARKER_KEY = new BlockPos(-33554432, -2048, 33554431);

    /**
     * Taken from a real one-entry ImmutableMap, so it is whatever class Guava uses for single
     * entries. Ordinary one-entry maps share it, which is why every check also requires a
     * PackedTemplatePositions value.
     */
    private static final Class<?> MARKER_CLASS = ImmutableMap.of(MARKER_KEY, new Object()).getClass();

    /**
     * Entry i is the position positions[i] with the state palette[id(i)], kept in the source map's
     * iteration order.
     */
    private final long[] positions;
    private final Object[] palette;

    /** Exactly one palette-index array is populated, selected by palette cardinality. */
    private final byte[] byteIds;
    private final char[] charIds;
    private final int[] intIds;

    /** Weakly cached re-materialized immutable map. Never published back. */
    private volatile WeakReference<ImmutableMap<BlockPos, Object>> materialized;

    /**
     * Picks the narrowest id array that can hold every id from 0 to palette.length - 1. For
     * example, with 200 states id 199 is stored as the byte -57, and id() masks it back to 199.
     */
    private PackedTemplatePositions(long[] positions, Object[] palette, int[] ids) {
        this.positions = positions;
        this.palette = palette;
        if (palette.length <= 256) {
            byteIds = new byte[ids.length];
            for (int index = 0; index < ids.length; index++) {
                byteIds[index] = (byte) ids[index];
            }
            charIds = null;
            intIds = null;
        } else if (palette.length <= 65_536) {
            charIds = new char[ids.length];
            for (int index = 0; index < ids.length; index++) {
                charIds[index] = (char) ids[index];
            }
            byteIds = null;
            intIds = null;
        } else {
            intIds = ids;
            byteIds = null;
            charIds = null;
        }
    }

    public int size() {
        return positions.length;
    }

    /**
     * Reads whichever of the three arrays the constructor filled; the mask undoes byte sign
     * extension.
     */
    private int id(int index) {
        return byteIds != null ? byteIds[index] & 0xFF : charIds != null ? charIds[index] : intIds[index];
    }

    BlockPos position(int index) {
        return BlockPos.m_122022_(this.positions[index]);
    }

    Object value(int index) {
        return this.palette[id(index)];
    }

    /**
     * Both tests are needed: the class test alone would also match any ordinary one-entry
     * ImmutableMap.
     */
    public static boolean isMarker(ImmutableMap<?, ?> map) {
        return map != null && map.getClass() == MARKER_CLASS
                && map.get(MARKER_KEY) instanceof PackedTemplatePositions;
    }

    /**
     * Returns a conventional immutable map for external code; {@link #entries(ImmutableSet)} avoids
     * this materialization.
     */
    public static ImmutableMap<BlockPos, ?> resolve(ImmutableMap<BlockPos, ?> raw) {
        // Anything that is not the single-entry class, including null, is returned unchanged
        // without a lookup.
        if (raw == null || raw.getClass() != MARKER_CLASS) {
            return raw;
        }
        Object held = raw.get(MARKER_KEY);
        // An ordinary one-entry map of the same class falls through and is returned unchanged.
        return held instanceof PackedTemplatePositions packed ? packed.materialize() : raw;
    }

    /**
     * Works from the entry set alone, for callers that only hold entrySet(). It needs exactly one
     * entry whose key is the marker instance itself, not merely an equal position.
     */
    private static PackedTemplatePositions of(ImmutableSet<?> entries) {
        if (entries == null || entries.size() != 1) {
            return null;
        }
        Object only = entries.iterator().next();
        return only instanceof Map.Entry<?, ?> entry
                && entry.getKey() == MARKER_KEY && entry.getValue() instanceof PackedTemplatePositions packed
                ? packed : null;
    }

    /**
     * Preserves the vanilla {@code ImmutableMap.entrySet().iterator()} contract for ordinary maps.
     * For the marker, the caller must consume each yielded entry before calling {@code next} again,
     * since a single reused entry is returned.
     */
    public static UnmodifiableIterator<? extends Map.Entry<?, ?>> entries(ImmutableSet<? extends Map.Entry<?, ?>> source) {
        PackedTemplatePositions packed = of(source);
        // Ordinary sets get their own iterator; a marker set gets the streaming iterator, which
        // reuses one entry.
        return packed == null ? source.iterator() : packed.streamingIterator();
    }

    /**
     * One mutable entry that is overwritten on every next(). equals and hashCode follow the
     * Map.Entry contract, so it compares equal to a fresh entry with the same key and value.
     */
    private final class Cursor implements Map.Entry<BlockPos, Object> {
        private BlockPos key;
        private Object value;

        @Override public BlockPos getKey() { return this.key; }
        @Override public Object getValue() { return this.value; }
        @Override public Object setValue(Object ignored) { throw new UnsupportedOperationException(); }

        @Override
        public boolean equals(Object other) {
            return other instanceof Map.Entry<?, ?> entry
                    && Objects.equals(this.key, entry.getKey()) && Objects.equals(this.value, entry.getValue());
        }

        /**
         * Key and value are never null here, because pack rejects null values and rebuilds every
         * key from a long.
         */
        @Override public int hashCode() { return this.key.hashCode() ^ this.value.hashCode(); }
        @Override public String toString() { return this.key + "=" + this.value; }
    }

    private UnmodifiableIterator<Map.Entry<BlockPos, Object>> streamingIterator() {
        // Shared by every next() call of this iterator, which avoids an allocation per entry.
        Cursor cursor = new Cursor();
        return new UnmodifiableIterator<>() {
            private int next;

            @Override
            public boolean hasNext() {
                return this.next < positions.length;
            }

            @Override
            public Map.Entry<BlockPos, Object> next() {
                if (this.next >= positions.length) {
                    throw new NoSuchElementException();
                }
                int index = this.next++;
                cursor.key = BlockPos.m_122022_(positions[index]);
                cursor.value = palette[id(index)];
                return cursor;
            }
        };
    }

    /**
     * Unlike streamingIterator, this returns a separate immutable entry each time, so callers may
     * keep entries.
     */
    UnmodifiableIterator<Map.Entry<BlockPos, Object>> entryIterator() {
        return new UnmodifiableIterator<>() {
            private int next;

            @Override
            public boolean hasNext() {
                return this.next < positions.length;
            }

            @Override
            public Map.Entry<BlockPos, Object> next() {
                if (this.next >= positions.length) {
                    throw new NoSuchElementException();
                }
                int index = this.next++;
                // Each call builds a new BlockPos from the stored long, so keys are equal to the
                // source keys but are not the same objects.
                return Maps.immutableEntry(BlockPos.m_122022_(positions[index]), palette[id(index)]);
            }
        };
    }

    /**
     * Live map view backed entirely by this marker.
     */
    Map<BlockPos, Object> view() {
        // Lookups such as get and containsKey come from AbstractMap and scan entries one by one,
        // so each costs time linear in size.
        return new AbstractMap<>() {
            private final Set<Map.Entry<BlockPos, Object>> entries = new AbstractSet<>() {
                @Override public java.util.Iterator<Map.Entry<BlockPos, Object>> iterator() {
                    return entryIterator();
                }

                @Override public int size() {
                    return PackedTemplatePositions.this.positions.length;
                }
            };

            @Override public Set<Map.Entry<BlockPos, Object>> entrySet() { return this.entries; }
            @Override public int size() { return PackedTemplatePositions.this.positions.length; }
        };
    }

    /**
     * Resolves Building Gadgets' internal factory reflectively at call time, passing a live view in
     * place of a marker map. Throws {@link IllegalStateException} if the factory cannot be found.
     */
    public static Object createView(Object state, Map<?, ?> source, Object bounds) {
        Object backing = source;
        // Only a genuine marker is replaced with the live view; every other map is passed on as
        // given.
        if (source instanceof ImmutableMap<?, ?> immutable && immutable.getClass() == MARKER_CLASS
                && immutable.get(MARKER_KEY) instanceof PackedTemplatePositions packed) {
            backing = packed.view();
        }
        try {
            // The factory is resolved once and cached in a volatile field; if two threads race,
            // both find a method and the last assignment stays.
            Method factory = PACKED_VIEW_FACTORY;
            if (factory == null) {
                // Loaded through the state object's class loader without running static
                // initialisers.
                Class<?> view = Class.forName("com.direwolf20.buildinggadgets.common.tainted.building.view.PositionalBuildView",
                        false, state.getClass().getClassLoader());
                Method chosen = null;
                // Searches public methods by name and by a parameter count of three.
                for (Method method : view.getMethods()) {
                    if (method.getName().equals("createUnsafe") && method.getParameterCount() == 3) {
                        chosen = method;
                    }
                }
                if (chosen == null) {
                    throw new NoSuchMethodException("createUnsafe");
                }
                PACKED_VIEW_FACTORY = factory = chosen;
            }
            return factory.invoke(null, state, backing, bounds);
        } catch (InvocationTargetException e) {
            // The factory's own unchecked exceptions and errors are rethrown as they are; only
            // checked causes are wrapped.
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException thrown) {
                throw thrown;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Building Gadgets build view factory unavailable", e);
        }
    }

    /** Escape hatch for code that still has an {@code ImmutableMap} contract. */
    ImmutableMap<BlockPos, Object> materialize() {
        // The cache is read once into a local, so a concurrent replacement cannot change the map
        // between the null check and the return.
        WeakReference<ImmutableMap<BlockPos, Object>> reference = this.materialized;
        ImmutableMap<BlockPos, Object> map = reference == null ? null : reference.get();
        if (map != null) {
            return map;
        }
        // Rebuilds in stored order, which matches the source map's order because pack verified it.
        ImmutableMap.Builder<BlockPos, Object> builder = ImmutableMap.builderWithExpectedSize(positions.length);
        for (int index = 0; index < positions.length; index++) {
            builder.put(BlockPos.m_122022_(positions[index]), palette[id(index)]);
        }
        map = builder.build();
        // Held weakly, so the garbage collector may drop the rebuilt map, and a later call then
        // builds it again. Concurrent callers may each build one, and the last write wins.
        this.materialized = new WeakReference<>(map);
        return map;
    }

    public static ImmutableMap<BlockPos, ?> pack(ImmutableMap<BlockPos, ?> source) {
        // Returning null means the map is not packed, and installNow then tries the lookup-table
        // install instead.
        if (source == null || source.size() < MINIMUM_SIZE || source.getClass() == MARKER_CLASS) {
            return null;
        }
        int size = source.size();
        long[] positions = new long[size];
        int[] ids = new int[size];
        // Keyed by identity, so two equal but distinct state objects get separate ids and each
        // keeps its own identity.
        IdentityHashMap<Object, Integer> indexes = new IdentityHashMap<>();
        ArrayList<Object> states = new ArrayList<>();
        int entriesSeen = 0;
        for (Map.Entry<BlockPos, ?> entry : source.entrySet()) {
            // Guards the arrays if iteration yields more entries than size() reported.
            if (entriesSeen == size) {
                return null;
            }
            BlockPos position = entry.getKey();
            Object value = entry.getValue();
            // Only exact BlockPos keys are accepted, since unpacking always yields a plain
            // BlockPos; subclasses and null values end packing.
            if (position == null || position.getClass() != BlockPos.class || value == null) {
                return null;
            }
            // Round trip check: the three values decoded from the long must equal the three read
            // from the position, or the position does not fit the packed form.
            long packed = position.m_121878_();
            if (BlockPos.m_121983_(packed) != position.m_123341_()
                    || BlockPos.m_122008_(packed) != position.m_123342_()
                    || BlockPos.m_122015_(packed) != position.m_123343_()) {
                return null;
            }
            Integer id = indexes.get(value);
            if (id == null) {
                id = states.size();
                indexes.put(value, id);
                states.add(value);
            }
            positions[entriesSeen] = packed;
            ids[entriesSeen++] = id;
            // Checks interruption once every 65536 entries, at 65536, 131072 and so on, and stops
            // only if deferred compaction is also shutting down.
            if ((entriesSeen & 0xFFFF) == 0 && Thread.currentThread().isInterrupted()
                    && CompactTemplateLookup.DeferredCompaction.stopping()) {
                return null;
            }
        }
        // Catches iteration that yields fewer entries than size() reported.
        if (entriesSeen != size) {
            return null;
        }

        // states.toArray() keeps first-seen order, so each palette index matches the id recorded
        // for it.
        PackedTemplatePositions packed = new PackedTemplatePositions(positions, states.toArray(), ids);
        int verified = 0;
        // A second pass over the source compares coordinates and state identity, entry by entry in
        // order, against the packed arrays.
        for (Map.Entry<BlockPos, ?> entry : source.entrySet()) {
            if (verified == size) {
                return null;
            }
            BlockPos expected = entry.getKey();
            BlockPos actual = packed.position(verified);
            if (actual.m_123341_() != expected.m_123341_()
                    || actual.m_123342_() != expected.m_123342_()
                    || actual.m_123343_() != expected.m_123343_()
                    || packed.value(verified) != entry.getValue()) {
                warnOnce("verification mismatch");
                return null;
            }
            verified++;
        }
        if (verified != size) {
            return null;
        }
        // The packed data goes out only inside a one-entry map keyed by the marker, so the field
        // keeps its ImmutableMap type.
        return ImmutableMap.of(MARKER_KEY, packed);
    }

    /**
     * Maps of up to 2048 entries are installed synchronously. Larger maps are queued for deferred
     * compaction, which swaps the field under the template's monitor only if it still holds the
     * same map.
     */
    public static boolean installDeferred(Object template, Field field, ImmutableMap<BlockPos, ?> map, Runnable applied) {
        // Empty, null or already-packed maps are refused at once.
        if (template == null || map == null || map.isEmpty() || isMarker(map)) {
            return false;
        }
        // When small enough, the install and the callback happen on the calling thread, and the
        // callback runs only if the field was replaced.
        if (map.size() <= CompactTemplateLookup.SYNCHRONOUS_LIMIT) {
            boolean installed = installNow(template, field);
            if (installed && applied != null) {
                applied.run();
            }
            return installed;
        }
        // The result reports what enqueue returns; installNow and the callback run later on the
        // template as the queue supplies it.
        return CompactTemplateLookup.DeferredCompaction.enqueue(
                template, target -> installNow(target, field), applied);
    }

    /** Synchronous install body shared by the small and deferred paths. */
    static boolean installNow(Object template, Field field) {
        try {
            // This unchecked cast assumes the field holds an ImmutableMap of positions; any other
            // type fails at the isMarker call.
            ImmutableMap<BlockPos, ?> expected = (ImmutableMap<BlockPos, ?>) field.get(template);
            if (expected == null || isMarker(expected)) {
                return false;
            }
            // Packing runs outside the lock, so a large map does not hold the template's monitor
            // during both passes.
            ImmutableMap<BlockPos, ?> replacement = pack(expected);
            if (replacement == null) {
                // Packing was not possible; fall back to the lookup-table install.
                return CompactTemplateLookup.install(expected);
            }
            synchronized (template) {
                // Compared by identity: if another writer replaced the map while it was being
                // packed, that write is kept and the packed copy is dropped.
                if (field.get(template) != expected) {
                    return false;
                }
                field.set(template, replacement);
            }
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            warnOnce(e.getClass().getSimpleName());
            return false;
        }
    }

    /**
     * Null until createView first resolves the factory; volatile so other threads see the cached
     * Method.
     */
    private static volatile Method PACKED_VIEW_FACTORY;

    /**
     * compareAndSet lets only the first caller log, so later reasons are never reported.
     */
    private static void warnOnce(String reason) {
        if (WARNED.compareAndSet(false, true)) {
            LOGGER.warn("Building Gadgets packed template positions unavailable for a template; retaining "
                    + "its original map ({})", reason);
        }
    }
}
