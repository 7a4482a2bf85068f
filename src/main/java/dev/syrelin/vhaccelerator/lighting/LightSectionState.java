package dev.syrelin.vhaccelerator.lighting;

/**
 * Packed presence state for one light section.
 *
 * <p>One byte describes whether explicit light data exists and how many of
 * the twenty-six cubic neighbors are counted for the section.
 */
public final class LightSectionState {

    /** State with no data bit and a neighbor count of zero. */
    public static final byte EMPTY = 0;

    /** Number of cubic neighbors of a section. */
    public static final int MAX_NEIGHBORS = 26;

    /** Set when explicit data exists for the section. */
    private static final byte HAS_DATA_BIT = 1 << 5;

    /** Low five bits hold the neighbor count. */
    private static final byte NEIGHBOR_COUNT_MASK = 0x1F;

    private LightSectionState() {}

    /** Sets or clears the data bit, leaving the neighbor count unchanged. */
    public static byte withHasData(byte state, boolean hasData) {
        // Bitwise operations on a byte widen it to int, so the result is cast back. Bit 5 sits
        // below the sign bit, so no sign change occurs.
        return (byte) (hasData
            ? (state | HAS_DATA_BIT)
            : (state & ~HAS_DATA_BIT));
    }

    /** Whether the data bit is set. */
    public static boolean hasData(byte state) {
        return (state & HAS_DATA_BIT) != 0;
    }

    /** Neighbor count stored in the low bits, in the range zero through twenty-six. */
    public static int neighborCount(byte state) {
        return state & NEIGHBOR_COUNT_MASK;
    }

    /** Sets the neighbor count without disturbing the data bit. */
    public static byte withNeighborCount(byte state, int neighborCount) {
        // Counts from 27 to 31 would fit the five-bit mask but are rejected, so stored counts
        // never exceed 26.
        if (neighborCount < 0 || neighborCount > MAX_NEIGHBORS) {
            throw new IllegalArgumentException(
                "Neighbor count out of range [0, 26]: " + neighborCount);
        }
        // Clearing with ~0x1F keeps the data bit and the top bits. For example, a state of 0x20
        // with a count of 26 gives 0x20 | 0x1A = 0x3A.
        return (byte) ((state & ~NEIGHBOR_COUNT_MASK)
            | (neighborCount & NEIGHBOR_COUNT_MASK));
    }

    /**
     * Legacy level for callers that still require one: {@code 2} for an empty
     * state, {@code 0} when data exists and {@code 1} otherwise.
     */
    public static int toLegacyLevel(byte state) {
        // Only the exact value zero gives 2. A state with no data bit but with a neighbor count,
        // such as 0x03, gives 1.
        if (state == EMPTY) {
            return 2;
        }
        return hasData(state) ? 0 : 1;
    }
}
