/*
 * Keeps process-wide counters and two flags for entity and network fast paths and writes them out
 * as one log line. Counters are LongAdders so concurrent increments from network threads stay
 * cheap; logSummary sums each counter on its own, so the printed values are not one atomic
 * snapshot. VarIntSupport's frame codecs bump the two framing counters.
 */
package dev.syrelin.vhaccelerator.network;

import dev.syrelin.vhaccelerator.VHAccelerator;

import java.util.concurrent.atomic.LongAdder;

public final class EntityAndNetworkMetrics {
    private static final LongAdder ZERO_COLLIDE_ELIDED = new LongAdder();
    private static final LongAdder TRACKED_RANGE_FAST_PATH = new LongAdder();
    private static final LongAdder FRAMES_DECODED = new LongAdder();
    private static final LongAdder FRAMES_ENCODED = new LongAdder();
    private static volatile boolean varIntSizeActive;
    private static volatile boolean varIntWriteActive;

    private EntityAndNetworkMetrics() {
    }

    public static void recordZeroCollideElided() {
        ZERO_COLLIDE_ELIDED.increment();
    }

    public static void recordTrackedRangeFastPath() {
        TRACKED_RANGE_FAST_PATH.increment();
    }

    public static void markVarIntSizeActive() {
        // Checking first means that once the flag is set, later calls only read the volatile field
        // instead of writing it again.
        if (!varIntSizeActive) varIntSizeActive = true;
    }

    public static void markVarIntWriteActive() {
        if (!varIntWriteActive) varIntWriteActive = true;
    }

    public static void recordFrameDecoded() {
        FRAMES_DECODED.increment();
    }

    public static void recordFrameEncoded() {
        FRAMES_ENCODED.increment();
    }

    public static void logSummary(String reason) {
        long zeroCollide = ZERO_COLLIDE_ELIDED.sum();
        long trackedRange = TRACKED_RANGE_FAST_PATH.sum();
        long decoded = FRAMES_DECODED.sum();
        long encoded = FRAMES_ENCODED.sum();
        VHAccelerator.LOGGER.info(
            "[VHA][EntityNet] summary ({}): zeroCollideElided={}, trackedRangeFastPath={}, "
            + "varInt[sizeActive={}, writeActive={}], framing[decoded={}, encoded={}]",
            reason, zeroCollide, trackedRange, varIntSizeActive, varIntWriteActive, decoded, encoded);
    }

    /**
     * Clears the four counters only; the two VarInt flags stay set once set.
     */
    public static void reset() {
        ZERO_COLLIDE_ELIDED.reset();
        TRACKED_RANGE_FAST_PATH.reset();
        FRAMES_DECODED.reset();
        FRAMES_ENCODED.reset();
    }
}
