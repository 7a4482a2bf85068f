/*
 * Holds a chunk-key-to-member-set map in two backing maps that never share a key. Chunks whose set
 * is a plain one-element IntOpenHashSet keep just that int in a Long2IntOpenHashMap, and every
 * other set is stored as given. copyOf is the only way to build one, and it returns null whenever
 * the source cannot be copied this way. get wraps an inline member in a fresh InlineSet view whose
 * add and remove write back, either moving the chunk to the original map or dropping it. Both
 * backing maps are created lazily, and null means empty.
 */
package dev.syrelin.vhaccelerator.compat.worldzones;

import it.unimi.dsi.fastutil.HashCommon;
import it.unimi.dsi.fastutil.ints.AbstractIntSet;
import it.unimi.dsi.fastutil.ints.IntIterator;
import it.unimi.dsi.fastutil.ints.IntIterators;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;
import it.unimi.dsi.fastutil.longs.AbstractLong2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.AbstractObjectSet;
import it.unimi.dsi.fastutil.objects.ObjectIterator;
import it.unimi.dsi.fastutil.objects.ObjectSet;

import java.lang.reflect.Field;
import java.util.NoSuchElementException;

/** Chunk membership map that stores single-member sets inline and keeps all other sets as they are. */
public final class CompactChunkMembershipMap extends AbstractLong2ObjectMap<IntSet> {
    private Long2IntOpenHashMap singletons;
    private Long2ObjectOpenHashMap<IntSet> originals;

    private CompactChunkMembershipMap() {}

    public static CompactChunkMembershipMap copyOf(Long2ObjectMap<IntSet> source) {
        // Only a plain Long2ObjectOpenHashMap or another compact map with a null default return
        // value is accepted, so that a null from get for an absent key matches the source. A null
        // result tells the caller to keep the source.
        if ((source.getClass() != Long2ObjectOpenHashMap.class
                && source.getClass() != CompactChunkMembershipMap.class)
                || source.defaultReturnValue() != null || !SingletonLayout.AVAILABLE) return null;
        CompactChunkMembershipMap result = new CompactChunkMembershipMap();
        for (var entry : source.long2ObjectEntrySet()) {
            IntSet set = entry.getValue();
            if (set == null) return null;
            // Values from another compact map's entry set are fresh InlineSet views, so their
            // member is taken directly without the reflective layout check.
            if (set instanceof InlineSet inline && inline.materialized == null && inline.present) {
                result.inline(entry.getLongKey(), inline.member);
            } else if (SingletonLayout.eligible(set)) {
                // A qualifying one-element set is reduced to its sole member; for example, a set
                // holding 7 becomes the int 7 under that chunk key.
                result.inline(entry.getLongKey(), set.iterator().nextInt());
            } else result.original(entry.getLongKey(), set);
        }
        return result;
    }

    private void inline(long key, int member) {
        if (singletons == null) singletons = new Long2IntOpenHashMap();
        singletons.put(key, member);
    }

    private void original(long key, IntSet value) {
        if (originals == null) originals = new Long2ObjectOpenHashMap<>();
        originals.put(key, value);
    }

    @Override public IntSet get(long key) {
        // Each call returns a new view, and changes made through it reach this map through the
        // view's add and remove.
        if (singletons != null && singletons.containsKey(key)) return new InlineSet(key, singletons.get(key));
        return originals == null ? null : originals.get(key);
    }

    @Override public boolean containsKey(long key) {
        return singletons != null && singletons.containsKey(key)
                || originals != null && originals.containsKey(key);
    }

    @Override public IntSet put(long key, IntSet value) {
        if (value == null) throw new IllegalArgumentException("WorldZones memberships must not be null");
        // Removing first keeps the two maps disjoint, and the new value always goes to the
        // original map, even when it is a one-element set.
        IntSet old = remove(key);
        original(key, value);
        return old;
    }

    @Override public IntSet remove(long key) {
        if (singletons != null && singletons.containsKey(key)) {
            int member = singletons.remove(key);
            // The returned set is detached: changing it never puts the chunk back into the map.
            return new IntOpenHashSet(new int[] {member});
        }
        return originals == null ? null : originals.remove(key);
    }

    @Override public int size() {
        // The plain sum is correct because no key is ever in both maps: put removes first, and
        // InlineSet.add removes the inline entry before storing the grown set.
        return (singletons == null ? 0 : singletons.size()) + (originals == null ? 0 : originals.size());
    }

    @Override public void clear() { singletons = null; originals = null; }
    public int inlineCount() { return singletons == null ? 0 : singletons.size(); }
    public int originalCount() { return originals == null ? 0 : originals.size(); }

    @Override public ObjectSet<Entry<IntSet>> long2ObjectEntrySet() {
        return new AbstractObjectSet<>() {
            @Override public int size() { return CompactChunkMembershipMap.this.size(); }
            @Override public ObjectIterator<Entry<IntSet>> iterator() {
                // Keys are snapshotted when the iterator is made, inline keys first, and each
                // value is looked up again in next, so a key removed after the snapshot yields a
                // null value.
                long[] inlineKeys = singletons == null ? new long[0] : singletons.keySet().toLongArray();
                long[] originalKeys = originals == null ? new long[0] : originals.keySet().toLongArray();
                return new ObjectIterator<>() {
                    int index;
                    @Override public boolean hasNext() { return index < inlineKeys.length + originalKeys.length; }
                    @Override public Entry<IntSet> next() {
                        if (!hasNext()) throw new NoSuchElementException();
                        int current = index++;
                        long key = current < inlineKeys.length ? inlineKeys[current] : originalKeys[current - inlineKeys.length];
                        return new BasicEntry<>(key, get(key));
                    }
                };
            }
        };
    }

    /**
     * Live view of one inline chunk: until it grows it answers from member and present, and once
     * add needs a second element it switches to materialized and delegates everything to it.
     */
    private final class InlineSet extends AbstractIntSet {
        private final long chunk;
        private final int member;
        private boolean present = true;
        private IntSet materialized;

        InlineSet(long chunk, int member) { this.chunk = chunk; this.member = member; }
        @Override public int size() { return materialized != null ? materialized.size() : present ? 1 : 0; }
        @Override public boolean contains(int value) {
            return materialized != null ? materialized.contains(value) : present && member == value;
        }
        @Override public IntIterator iterator() {
            return materialized != null ? materialized.iterator() : present
                    ? IntIterators.singleton(member) : IntIterators.EMPTY_ITERATOR;
        }
        @Override public boolean add(int value) {
            if (materialized == null) {
                // Re-adding the stored member changes nothing and keeps the chunk inline.
                if (present && value == member) return false;
                materialized = new IntOpenHashSet();
                if (present) materialized.add(member);
                // The chunk moves from the inline map to the original map with the new set, so
                // later get calls return that set instead of a view. This also happens after the
                // member was removed, which puts the chunk back into the map.
                if (singletons != null) singletons.remove(chunk);
                original(chunk, materialized);
            }
            return materialized.add(value);
        }
        @Override public boolean remove(int value) {
            if (materialized != null) return materialized.remove(value);
            if (!present || value != member) return false;
            // Removing the only member drops the chunk from the map entirely rather than storing
            // an empty set.
            present = false;
            if (singletons != null) singletons.remove(chunk);
            return true;
        }
    }

    /** Checks through reflection that a one-element IntOpenHashSet still has the default layout and holds nothing else. */
    private static final class SingletonLayout {
        static final String[] NAMES = {"n", "mask", "maxFill", "minN", "f", "key", "containsNull"};
        static final Field[] FIELDS = new Field[NAMES.length];
        static final boolean AVAILABLE;
        static {
            // Reflection handles are resolved once. If any field is missing or inaccessible, or a
            // freshly built set does not show 32 in n and minN, AVAILABLE is false and copyOf
            // refuses every source.
            boolean ok = true;
            try {
                for (int i = 0; i < NAMES.length; ++i) {
                    FIELDS[i] = IntOpenHashSet.class.getDeclaredField(NAMES[i]);
                    ok &= FIELDS[i].trySetAccessible();
                }
                IntOpenHashSet probe = new IntOpenHashSet();
                ok &= (Integer) FIELDS[0].get(probe) == 32 && (Integer) FIELDS[3].get(probe) == 32;
            } catch (ReflectiveOperationException | RuntimeException ignored) { ok = false; }
            AVAILABLE = ok;
        }
        static boolean eligible(IntSet set) {
            // A set passes only if it is exactly IntOpenHashSet with one element and every sizing
            // field still equals the fixed values checked below, so keeping only the member loses
            // nothing.
            if (set.getClass() != IntOpenHashSet.class || set.size() != 1) return false;
            try {
                if ((Integer) FIELDS[0].get(set) != 32 || (Integer) FIELDS[1].get(set) != 31
                        || (Integer) FIELDS[2].get(set) != 24 || (Integer) FIELDS[3].get(set) != 32
                        || (Float) FIELDS[4].get(set) != 0.75F) return false;
                int member = set.iterator().nextInt();
                int[] key = (int[]) FIELDS[5].get(set);
                // Zero is tracked by containsNull rather than by a key slot, so the flag must be
                // set exactly when the member is 0.
                if (key.length != 33 || (Boolean) FIELDS[6].get(set) != (member == 0)) return false;
                // The member must sit in the slot its mixed hash picks, and every other slot must
                // be 0. For member 0 the slot is -1, so all 33 entries must be 0.
                int slot = member == 0 ? -1 : HashCommon.mix(member) & 31;
                for (int i = 0; i < key.length; ++i) if (key[i] != (i == slot ? member : 0)) return false;
                return true;
            } catch (ReflectiveOperationException | RuntimeException ignored) { return false; }
        }
    }
}
