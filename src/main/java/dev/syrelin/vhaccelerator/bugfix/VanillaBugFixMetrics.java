/*
 * Keeps one LongAdder per vanilla bug fix and increments it through the record methods as each fix
 * fires. All totals are logged in one summary line. The counters are static, shared across
 * threads, and keep growing until reset clears them.
 */
package dev.syrelin.vhaccelerator.bugfix;

import dev.syrelin.vhaccelerator.VHAccelerator;

import java.util.concurrent.atomic.LongAdder;

/**
 * Counts how often each vanilla bug fix fires in a session.
 */
public final class VanillaBugFixMetrics {
    private static final LongAdder TELEPORT_SYNCS = new LongAdder();
    private static final LongAdder TELEPORT_EFFECTS_RESENT = new LongAdder();
    private static final LongAdder SPECTATOR_SLEEP_WAKES = new LongAdder();
    private static final LongAdder DEAD_PUFFERFISH_STINGS_BLOCKED = new LongAdder();
    private static final LongAdder DEAD_MOB_TARGETS_CLEARED = new LongAdder();
    private static final LongAdder FISHING_PULL_ATTRIBUTIONS = new LongAdder();

    private VanillaBugFixMetrics() {}

    /**
     * Every call counts one sync, but effects are added only when the count is positive. A sync
     * with 3 resent effects adds 1 and 3; one with 0 or fewer adds only 1.
     */
    public static void recordTeleportSync(int effectsResent) {
        TELEPORT_SYNCS.increment();
        if (effectsResent > 0) {
            TELEPORT_EFFECTS_RESENT.add(effectsResent);
        }
    }

    public static void recordSpectatorSleepWake() {
        SPECTATOR_SLEEP_WAKES.increment();
    }

    public static void recordDeadPufferfishStingBlocked() {
        DEAD_PUFFERFISH_STINGS_BLOCKED.increment();
    }

    public static void recordDeadMobTargetCleared() {
        DEAD_MOB_TARGETS_CLEARED.increment();
    }

    public static void recordFishingPullAttribution() {
        FISHING_PULL_ATTRIBUTIONS.increment();
    }

    /**
     * Unlike the tick guard summary, this always logs, even when every counter is zero.
     */
    public static void logSummary(String reason) {
        VHAccelerator.LOGGER.info(
                "[VHA][BugFixes] summary ({}): teleportSyncs={} (effectsResent={}), spectatorSleepWakes={}, "
                        + "deadPufferfishBlocked={}, deadMobTargetsCleared={}, fishingPullAttributions={}",
                reason, TELEPORT_SYNCS.sum(), TELEPORT_EFFECTS_RESENT.sum(), SPECTATOR_SLEEP_WAKES.sum(),
                DEAD_PUFFERFISH_STINGS_BLOCKED.sum(), DEAD_MOB_TARGETS_CLEARED.sum(),
                FISHING_PULL_ATTRIBUTIONS.sum());
    }

    /**
     * Counters are reset one at a time, so a record call running during reset may leave a partial
     * total.
     */
    public static void reset() {
        TELEPORT_SYNCS.reset();
        TELEPORT_EFFECTS_RESENT.reset();
        SPECTATOR_SLEEP_WAKES.reset();
        DEAD_PUFFERFISH_STINGS_BLOCKED.reset();
        DEAD_MOB_TARGETS_CLEARED.reset();
        FISHING_PULL_ATTRIBUTIONS.reset();
    }
}
