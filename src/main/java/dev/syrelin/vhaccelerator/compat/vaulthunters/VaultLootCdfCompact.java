/*
 * Replaces a hash map from packed roll outcomes to doubles with a flat array. Each key's cell is
 * its colexicographic rank among all weak compositions of samples into parts fields. tryCompact
 * builds a candidate and fills the array by ranking every map entry, then checks each value and
 * the default against the map before returning it. rank maps a key to its cell for get, and keyAt
 * inverts rank so the View can list entries.
 */
package dev.syrelin.vhaccelerator.compat.vaulthunters;

import it.unimi.dsi.fastutil.longs.AbstractLong2DoubleMap;
import it.unimi.dsi.fastutil.longs.Long2DoubleMap;
import it.unimi.dsi.fastutil.longs.Long2DoubleMaps;
import it.unimi.dsi.fastutil.objects.AbstractObjectIterator;
import it.unimi.dsi.fastutil.objects.AbstractObjectSet;
import it.unimi.dsi.fastutil.objects.ObjectIterator;
import it.unimi.dsi.fastutil.objects.ObjectSet;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Read-only, lossless compaction of a loot distribution map.
 *
 * <p>The map stores every weak composition of {@code samples} rolls into
 * {@code parts} fields, each packed as an adjacent fixed-width field of one
 * {@code long}. The compaction ranks the legal field vectors colexicographically,
 * producing a contiguous array with one cell per composition. Lookups accept
 * only bit-exact field vectors whose fields sum to the sample count; any other
 * key returns the default value.
 */
public final class VaultLootCdfCompact implements VaultLootCdfDistribution {
    /**
     * Bounds on parts; with packBits fixed at 64 / parts, 2 parts gives 32-bit fields and 8 parts
     * gives 8-bit fields.
     */
    public static final int MIN_PARTS = 2;
    public static final int MAX_PARTS = 8;

    /**
     * Together with MAX_PARTS this sizes CHOOSE, whose rows must reach samples + parts - 1, at
     * most 262.
     */
    public static final int MAX_SAMPLES = 255;

    /** Upper bound on the number of entries in a compact array. */
    public static final long MAX_ENTRIES = 1L << 22;

    /**
     * CHOOSE[n][r] holds C(n, r) for n up to 263 and r up to 8; count, rank and keyAt all index
     * into it.
     */
    private static final long[][] CHOOSE = pascal(MAX_SAMPLES + MAX_PARTS, MAX_PARTS);

    private final int samples;
    private final int parts;
    private final int packBits;
    /**
     * Keeps the low packBits bits of a shifted key, e.g. 21 ones when there are three parts.
     */
    private final long mask;
    private final double[] values;
    private final double defaultValue;
    private final View view;

    private VaultLootCdfCompact(int samples, int parts, int packBits, double[] values, double defaultValue) {
        this.samples = samples;
        this.parts = parts;
        this.packBits = packBits;
        this.mask = (1L << packBits) - 1L;
        this.values = values;
        this.defaultValue = defaultValue;
        // The view carries the same default value, so map().get and get agree on absent keys.
        this.view = new View();
        this.view.defaultReturnValue(defaultValue);
    }

    /**
     * Fills Pascal's triangle row by row; the r <= n - 1 guard treats C(n - 1, n) as zero on the
     * diagonal, so C(4, 2) = C(3, 1) + C(3, 2) = 3 + 3 = 6.
     */
    private static long[][] pascal(int rows, int columns) {
        long[][] out = new long[rows + 1][columns + 1];
        for (int n = 0; n <= rows; n++) {
            out[n][0] = 1L;

            for (int r = 1; r <= Math.min(n, columns); r++) {
                out[n][r] = out[n - 1][r - 1] + (r <= n - 1 ? out[n - 1][r] : 0L);
            }
        }

        return out;
    }

    /**
     * Accepts only shapes where each field is exactly 64 / parts bits wide, the sample count fits
     * one field and the array stays within MAX_ENTRIES; 255 samples in 8 parts needs C(262, 7)
     * cells, far above 1L << 22, so it is refused.
     */
    public static boolean supports(int samples, int parts, int packBits) {
        if (parts < MIN_PARTS || parts > MAX_PARTS || packBits != 64 / parts) {
            return false;
        }
        // The sample count must fit in a single field.
        if (samples < 0 || samples > MAX_SAMPLES || samples > ((1L << packBits) - 1L)) {
            return false;
        }

        return count(samples, parts) <= MAX_ENTRIES;
    }

    /**
     * For example, 2 samples in 3 parts gives C(4, 2) = 6 compositions.
     */
    public static long count(int samples, int parts) {
        // Weak compositions of k into parts fields:
        // C(k + parts - 1, parts - 1).
        return CHOOSE[samples + parts - 1][parts - 1];
    }

    /**
     * Returns an exact compact replacement or {@code null} for any shape that
     * cannot be represented exactly.
     */
    public static VaultLootCdfCompact tryCompact(Long2DoubleMap computed, int samples, int parts, int packBits) {
        if (computed == null || !supports(samples, parts, packBits)) {
            return null;
        }

        final long expected = count(samples, parts);
        // Requiring exactly count entries, with the duplicate check below, means the map's keys
        // are every composition, each filling one cell.
        if (computed.size() != expected) {
            return null;
        }
        final double[] values = new double[(int) expected];
        // One bit per rank; Java takes the shift distance (int) rank mod 64, so rank 70 sets bit 6
        // of word 1.
        final long[] seen = new long[(int) ((expected + 63L) >>> 6)];
        // The candidate exists before it is filled because rank needs its samples, parts and mask;
        // values is the same array the candidate stores.
        VaultLootCdfCompact candidate = new VaultLootCdfCompact(samples, parts, packBits, values, computed.defaultReturnValue());
        var fastEntries = Long2DoubleMaps.fastIterable(computed);
        for (var e : fastEntries) {
            long key = e.getLongKey();
            long rank = candidate.rank(key);
            // A key outside the legal set, or a second key with the same rank, makes the shape
            // unrepresentable.
            if (rank < 0 || (seen[(int) (rank >>> 6)] & (1L << (int) rank)) != 0L) {
                return null;
            }

            seen[(int) (rank >>> 6)] |= 1L << (int) rank;
            values[(int) rank] = e.getDoubleValue();
        }

        // The second pass compares raw bits, so a -0.0 versus 0.0 or a differing NaN payload
        // between the array and the map's own get rejects compaction.
        for (var e : fastEntries) {
            long key = e.getLongKey();
            if (Double.doubleToRawLongBits(candidate.get(key)) != Double.doubleToRawLongBits(computed.get(key))) {
                return null;
            }
        }

        // Keys absent from the map must give the same default value.
        for (long probe : new long[]{Long.MIN_VALUE, -1L, Long.MAX_VALUE, -2L}) {
            // Probes that are map keys are skipped; for the rest, computed.get must return the
            // same bits as the candidate's defaultValue.
            if (!computed.containsKey(probe)
                    && Double.doubleToRawLongBits(candidate.get(probe)) != Double.doubleToRawLongBits(computed.get(probe))) {
                return null;
            }
        }

        return candidate;
    }

    /**
     * Reads fields from the most significant down and turns the first parts - 1 of them into bar
     * positions, each one past the previous bar plus the field value; rank sums C(bar, i + 1). For
     * samples 2 and parts 3, fields (2, 0, 0) give bars 2 and 3 and rank C(2, 1) + C(3, 2) = 5,
     * the last cell. Returns -1 unless the fields sum to samples and rebuilding them reproduces
     * the key, which rejects set bits above the used fields, such as the top bit when parts is 3.
     */
    long rank(long key) {
        long reconstructed = 0L;
        long total = 0L;
        long rank = 0L;
        int previousBar = -1;
        for (int i = 0; i < parts; i++) {
            long part = (key >>> (packBits * (parts - 1 - i))) & mask;
            total += part;
            reconstructed = (reconstructed << packBits) | part;
            if (i < parts - 1) {
                int bar = previousBar + (int) part + 1;
                // With 32-bit fields the (int) cast can go negative, and large fields run past the
                // table; either makes the key invalid before CHOOSE is indexed.
                if (bar < 0 || bar >= CHOOSE.length) {
                    return -1L;
                }

                rank += CHOOSE[bar][i + 1];
                previousBar = bar;
            }
        }

        return total == samples && reconstructed == key ? rank : -1L;
    }

    /**
     * Inverts rank greedily: from the last bar down, it picks the largest position k whose C(k, i)
     * does not exceed the remaining rank, then subtracts that value. For rank 5 with samples 2 and
     * parts 3, bar 3 (C(3, 2) = 3) leaves 2, and bar 2 (C(2, 1) = 2) leaves 0, giving fields (2,
     * 0, 0). Expects 0 <= rank < count.
     */
    long keyAt(long rank) {
        int[] bars = new int[parts - 1];
        long value = rank;
        int maximumBar = samples + parts - 2;
        for (int i = parts - 1; i >= 1; i--) {
            int k = maximumBar;
            // The loop stops by k = i - 1 at the latest, since C(i - 1, i) is zero and the
            // remaining value is never negative.
            while (CHOOSE[k][i] > value) {
                k--;
            }

            bars[i - 1] = k;
            value -= CHOOSE[k][i];
            maximumBar = k - 1;
        }

        long key = 0L;
        int previous = -1;

        int spent = 0;
        for (int i = 0; i < parts - 1; i++) {
            int current = bars[i];
            int part = current - previous - 1;
            previous = current;
            spent += part;
            key = (key << packBits) | part;
        }

        // The final field is not a bar; it takes whatever samples remain after the other fields.
        key = (key << packBits) | (samples - spent);

        return key;
    }

    @Override
    public double get(long key) {
        // Any key that rank rejects gets the map's default value captured at construction.
        long rank = rank(key);
        return rank < 0 ? defaultValue : values[(int) rank];
    }

    @Override
    public Long2DoubleMap map() {
        return view;
    }

    @Override
    public boolean compact() {
        return true;
    }

    /**
     * Counts 16 bytes plus 8 per cell; 6 cells gives 64.
     */
    public long arrayBytes() {
        return 16L + 8L * (long) values.length;
    }

    /**
     * A Long2DoubleMap over the array for callers that need a map; every read goes through rank,
     * so only legal keys are present.
     */
    private final class View extends AbstractLong2DoubleMap {
        private static final long serialVersionUID = 1L;

        @Override
        public double get(long key) {
            return VaultLootCdfCompact.this.get(key);
        }

        @Override
        public boolean containsKey(long key) {
            return rank(key) >= 0;
        }

        @Override
        public int size() {
            return values.length;
        }

        @Override
        public ObjectSet<Long2DoubleMap.Entry> long2DoubleEntrySet() {
            // Entries are generated on demand from their rank; setValue is
            // rejected by ReadOnlyEntry.
            return new AbstractObjectSet<>() {
                @Override
                public ObjectIterator<Long2DoubleMap.Entry> iterator() {
                    // Walks ranks from 0 upward and rebuilds each key with keyAt, so entries come
                    // out in rank order, with a new entry object per step.
                    return new AbstractObjectIterator<>() {
                        private int next;

                        @Override
                        public boolean hasNext() {
                            return next < values.length;
                        }

                        @Override
                        public Long2DoubleMap.Entry next() {
                            if (next >= values.length) {
                                throw new NoSuchElementException();
                            }

                            int current = next++;
                            return new ReadOnlyEntry(keyAt(current), values[current]);
                        }
                    };
                }

                @Override
                public int size() {
                    return values.length;
                }

                @Override
                public boolean contains(Object value) {
                    // Matches only boxed Long keys and Double values; doubleToLongBits makes all
                    // NaNs equal here, unlike the raw-bit checks in tryCompact.
                    if (!(value instanceof Map.Entry<?, ?> entry)
                            || !(entry.getKey() instanceof Long key)
                            || !(entry.getValue() instanceof Double expected)) {
                        return false;
                    }
                    long rank = rank(key);
                    return rank >= 0 && Double.doubleToLongBits(values[(int) rank]) == Double.doubleToLongBits(expected);
                }
            };
        }
    }

    /**
     * Entries handed out by the view refuse setValue, so the array cannot be changed through
     * iteration.
     */
    private static final class ReadOnlyEntry extends AbstractLong2DoubleMap.BasicEntry {
        ReadOnlyEntry(long key, double value) {
            super(key, value);
        }

        @Override
        public double setValue(double value) {
            throw new UnsupportedOperationException();
        }
    }
}
