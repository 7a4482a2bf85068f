/*
 * Counts how often the server-tick shortcuts fire, using process-wide static LongAdder counters
 * that the record methods bump from hot code. snapshot sums every counter into an immutable
 * Snapshot record, and logSummary turns that record into a single log line that includes a derived
 * navigation skip percentage. The counters accumulate for the life of the process, because logging
 * never clears them and only resetForTests sets them back to zero. No call order is required
 * between recording, snapshotting and logging.
 */
package dev.syrelin.vhaccelerator.tick;

import dev.syrelin.vhaccelerator.VHAccelerator;

import java.util.Locale;
import java.util.concurrent.atomic.LongAdder;

/**
 * Debug counters for server-tick micro-optimizations.
 *
 * <p>Hot-path increments cost a single {@link LongAdder#increment()}.
 * Summary logging does not reset the counters.
 */
public final class ServerTickMetrics {
    private static final LongAdder BLOCK_UPDATES_SKIPPED_EMPTY = new LongAdder();
    /**
     * Counts the navigating mobs that were not examined because their block update was skipped;
     * added to TOTAL_NAV_MOBS_SEEN it gives the number of checks that would have run without the
     * skip.
     */
    private static final LongAdder MOBS_SKIPPED_EMPTY = new LongAdder();
    private static final LongAdder BLOCK_UPDATES_SCANNED = new LongAdder();
    private static final LongAdder ACTIVE_MOBS_SCANNED = new LongAdder();
    private static final LongAdder TOTAL_NAV_MOBS_SEEN = new LongAdder();
    private static final LongAdder EQUIPMENT_ENUM_CLONES_ELIDED = new LongAdder();
    private static final LongAdder DIRECTION_ENUM_CLONES_ELIDED = new LongAdder();
    private static final LongAdder EMPTY_BRAIN_PROVIDER_REUSED = new LongAdder();
    private static final LongAdder BRAIN_CODEC_PARSE_BYPASSED = new LongAdder();

    private ServerTickMetrics() {
    }

    /**
     * Each skipped update adds its whole navigating-mob count, so one skip with 12 navigating mobs
     * adds 1 here and 12 to MOBS_SKIPPED_EMPTY.
     */
    public static void recordBlockUpdateSkippedEmpty(int totalNavigatingMobs) {
        BLOCK_UPDATES_SKIPPED_EMPTY.increment();
        MOBS_SKIPPED_EMPTY.add(totalNavigatingMobs);
    }

    /**
     * activeMobs is the number of mobs actually checked, and totalNavigatingMobs is the number
     * that would have been checked; the gap between them is the work saved on a scanned update.
     */
    public static void recordBlockUpdateScanned(int activeMobs, int totalNavigatingMobs) {
        BLOCK_UPDATES_SCANNED.increment();
        ACTIVE_MOBS_SCANNED.add(activeMobs);
        TOTAL_NAV_MOBS_SEEN.add(totalNavigatingMobs);
    }

    public static void recordEquipmentEnumCloneElided() {
        EQUIPMENT_ENUM_CLONES_ELIDED.increment();
    }

    public static void recordDirectionEnumCloneElided() {
        DIRECTION_ENUM_CLONES_ELIDED.increment();
    }

    public static void recordEmptyBrainProviderReused() {
        EMPTY_BRAIN_PROVIDER_REUSED.increment();
    }

    public static void recordBrainCodecParseBypassed() {
        BRAIN_CODEC_PARSE_BYPASSED.increment();
    }

    public static Snapshot snapshot() {
        // Each LongAdder.sum is read separately without a lock, so increments that land during
        // this call can leave the fields slightly out of step with one another.
        return new Snapshot(
            BLOCK_UPDATES_SKIPPED_EMPTY.sum(),
            MOBS_SKIPPED_EMPTY.sum(),
            BLOCK_UPDATES_SCANNED.sum(),
            ACTIVE_MOBS_SCANNED.sum(),
            TOTAL_NAV_MOBS_SEEN.sum(),
            EQUIPMENT_ENUM_CLONES_ELIDED.sum(),
            DIRECTION_ENUM_CLONES_ELIDED.sum(),
            EMPTY_BRAIN_PROVIDER_REUSED.sum(),
            BRAIN_CODEC_PARSE_BYPASSED.sum()
        );
    }

    /**
     * Clears each counter in turn; increments racing with this call may survive in counters that
     * were already reset.
     */
    public static void resetForTests() {
        BLOCK_UPDATES_SKIPPED_EMPTY.reset();
        MOBS_SKIPPED_EMPTY.reset();
        BLOCK_UPDATES_SCANNED.reset();
        ACTIVE_MOBS_SCANNED.reset();
        TOTAL_NAV_MOBS_SEEN.reset();
        EQUIPMENT_ENUM_CLONES_ELIDED.reset();
        DIRECTION_ENUM_CLONES_ELIDED.reset();
        EMPTY_BRAIN_PROVIDER_REUSED.reset();
        BRAIN_CODEC_PARSE_BYPASSED.reset();
    }

    /** Logs the cumulative totals; logs nothing when no activity has been recorded. */
    public static void logSummary(String phase) {
        Snapshot s = snapshot();
        if (!s.anyActivity()) {
            return;
        }
        // Worked example: 3 skipped updates with 10 mobs each give mobsSkippedEmpty 30, and scans
        // that saw 70 navigating mobs, 14 of them active, give a total of 100 and an actual count
        // of 14, so the line reports 86.0% skipped.
        long totalVanillaNavChecks = s.mobsSkippedEmpty + s.totalNavMobsSeen;
        long actualNavChecks = s.activeMobsScanned;
        // Guards against division by zero when no navigating mobs were ever recorded, reporting
        // 0.0 in that case.
        double navSkippedPct = totalVanillaNavChecks > 0
            ? 100.0 * (1.0 - (double) actualNavChecks / totalVanillaNavChecks)
            : 0.0;
        VHAccelerator.LOGGER.info(
            "[VHA][ServerTick] summary ({}): "
                + "navBlockUpdates[skippedEmpty={}, scanned={}, mobChecks={}/{} ({}% skipped)] "
                + "enumClonesElided[equipment={}, direction={}] "
                + "fastBrain[emptyProvider={}, codecBypassed={}]",
            phase,
            s.blockUpdatesSkippedEmpty,
            s.blockUpdatesScanned,
            actualNavChecks,
            totalVanillaNavChecks,
            String.format(Locale.ROOT, "%.1f", navSkippedPct),
            s.equipmentEnumClonesElided,
            s.directionEnumClonesElided,
            s.emptyBrainProviderReused,
            s.brainCodecParseBypassed
        );
    }

    public record Snapshot(
        long blockUpdatesSkippedEmpty,
        long mobsSkippedEmpty,
        long blockUpdatesScanned,
        long activeMobsScanned,
        long totalNavMobsSeen,
        long equipmentEnumClonesElided,
        long directionEnumClonesElided,
        long emptyBrainProviderReused,
        long brainCodecParseBypassed
    ) {
        /**
         * The mob-count fields need no check here, because the record methods only change them
         * together with blockUpdatesSkippedEmpty or blockUpdatesScanned.
         */
        public boolean anyActivity() {
            return blockUpdatesSkippedEmpty > 0L
                || blockUpdatesScanned > 0L
                || equipmentEnumClonesElided > 0L
                || directionEnumClonesElided > 0L
                || emptyBrainProviderReused > 0L
                || brainCodecParseBypassed > 0L;
        }
    }
}
