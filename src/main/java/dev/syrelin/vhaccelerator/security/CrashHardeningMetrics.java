/*
 * Counts how often the guards fire and remembers which guard groups have been reached, for
 * logging. Guards call a mark method as they pass and a record method when they block or cap
 * input. Each record method increments its LongAdder and logs a warning only while that counter's
 * total is at most MAX_INDIVIDUAL_WARNINGS; after that, events are only counted. snapshot copies
 * all flags and totals into a Snapshot, which logSummary prints when anything is set, and
 * resetForTests returns everything to its starting state.
 */
package dev.syrelin.vhaccelerator.security;

import dev.syrelin.vhaccelerator.VHAccelerator;

import java.util.concurrent.atomic.LongAdder;

/**
 * Thread-safe counters and one-time activation flags for the crash-hardening guards.
 *
 * <p>Activation flags mean "a guard hook has been reached".  Trigger counters mean
 * "a guard actually blocked or degraded hostile input".  Individual warnings are
 * emitted only for the first {@link #MAX_INDIVIDUAL_WARNINGS} events per counter.
 */
public final class CrashHardeningMetrics {

    /**
     * With 5, the first five events of each counter log one warning each; the sixth and later only
     * raise the total.
     */
    private static final int MAX_INDIVIDUAL_WARNINGS = 5;

    // Activation flags.
    private static volatile boolean tagParserActive;
    private static volatile boolean translatableActive;
    private static volatile boolean byteBufActive;

    // Trigger counters.
    private static final LongAdder SNBT_DEPTH_BLOCKED = new LongAdder();
    private static final LongAdder TRANSLATABLE_TEMPLATE_BLOCKED = new LongAdder();
    private static final LongAdder TRANSLATABLE_VISIT_BLOCKED = new LongAdder();
    private static final LongAdder BYTEBUF_CAPACITY_CAPPED = new LongAdder();
    private static final LongAdder BYTEBUF_INVALID_LENGTH_BLOCKED = new LongAdder();

    private CrashHardeningMetrics() {}

    // ── Activation ─────────────────────────────────────────────────────────────

    /** Marks the tag-parser guard as reached. */
    public static void markTagParserActive() {
        // Read before writing, so after the first call, repeated calls on a hot path do only a
        // volatile read; the flag stays true until resetForTests.
        if (!tagParserActive) {
            tagParserActive = true;
        }
    }

    /** Marks the translatable guards as reached. */
    public static void markTranslatableActive() {
        if (!translatableActive) {
            translatableActive = true;
        }
    }

    /** Marks the byte-buf guards as reached. */
    public static void markByteBufActive() {
        if (!byteBufActive) {
            byteBufActive = true;
        }
    }

    // ── Triggers ───────────────────────────────────────────────────────────────

    public static void recordSnbtDepthBlocked(int maxDepth) {
        SNBT_DEPTH_BLOCKED.increment();

        // The total after this increment decides whether to warn; sum is read separately from
        // increment, so concurrent calls can fold in other threads' increments.
        long total = SNBT_DEPTH_BLOCKED.sum();

        if (total <= MAX_INDIVIDUAL_WARNINGS) {
            VHAccelerator.LOGGER.warn(
                    "[VHA][Hardening] Blocked SNBT payload exceeding nesting depth {} (count={})",
                    maxDepth, total);
        }
    }

    /**
     * observed is the value that broke the limit, either the placeholder count or the repeat
     * count, logged alongside reason.
     */
    public static void recordTranslatableTemplateBlocked(String reason, int observed) {
        TRANSLATABLE_TEMPLATE_BLOCKED.increment();

        long total = TRANSLATABLE_TEMPLATE_BLOCKED.sum();

        if (total <= MAX_INDIVIDUAL_WARNINGS) {
            VHAccelerator.LOGGER.warn(
                    "[VHA][Hardening] Degraded abusive TranslatableComponent template ({}={}, count={})",
                    reason, observed, total);
        }
    }

    /**
     * depth and visits are the VisitState values at the refused call; the guards call this at most
     * once per root traversal.
     */
    public static void recordTranslatableVisitBlocked(int depth, int visits) {
        TRANSLATABLE_VISIT_BLOCKED.increment();

        long total = TRANSLATABLE_VISIT_BLOCKED.sum();

        if (total <= MAX_INDIVIDUAL_WARNINGS) {
            VHAccelerator.LOGGER.warn(
                    "[VHA][Hardening] Halted abusive TranslatableComponent visit (depth={}, visits={}, count={})",
                    depth, visits, total);
        }
    }

    /**
     * claimed is the length read from the buffer, and readable is the smaller capacity used
     * instead.
     */
    public static void recordByteBufCapacityCapped(String method, int claimed, int readable) {
        BYTEBUF_CAPACITY_CAPPED.increment();

        long total = BYTEBUF_CAPACITY_CAPPED.sum();

        if (total <= MAX_INDIVIDUAL_WARNINGS) {
            VHAccelerator.LOGGER.warn(
                    "[VHA][Hardening] Capped FriendlyByteBuf.{} pre-allocation from {} to {} readable bytes (count={})",
                    method, claimed, readable, total);
        }
    }

    public static void recordByteBufInvalidLengthBlocked(String method, int claimed, int readable) {
        BYTEBUF_INVALID_LENGTH_BLOCKED.increment();

        long total = BYTEBUF_INVALID_LENGTH_BLOCKED.sum();

        if (total <= MAX_INDIVIDUAL_WARNINGS) {
            VHAccelerator.LOGGER.warn(
                    "[VHA][Hardening] Rejected FriendlyByteBuf.{} invalid length {} (readableBytes={}, count={})",
                    method, claimed, readable, total);
        }
    }

    // ── Reporting ──────────────────────────────────────────────────────────────

    public static Snapshot snapshot() {
        // Each sum is read separately, so while guards run on other threads the totals need not
        // come from one single instant.
        return new Snapshot(
                tagParserActive,
                translatableActive,
                byteBufActive,
                SNBT_DEPTH_BLOCKED.sum(),
                TRANSLATABLE_TEMPLATE_BLOCKED.sum(),
                TRANSLATABLE_VISIT_BLOCKED.sum(),
                BYTEBUF_CAPACITY_CAPPED.sum(),
                BYTEBUF_INVALID_LENGTH_BLOCKED.sum()
        );
    }

    /** Test-only reset. */
    public static void resetForTests() {
        // Clears flags and counters, so warnings start logging again from the first event.
        tagParserActive = false;
        translatableActive = false;
        byteBufActive = false;
        SNBT_DEPTH_BLOCKED.reset();
        TRANSLATABLE_TEMPLATE_BLOCKED.reset();
        TRANSLATABLE_VISIT_BLOCKED.reset();
        BYTEBUF_CAPACITY_CAPPED.reset();
        BYTEBUF_INVALID_LENGTH_BLOCKED.reset();
    }

    public static void logSummary(String phase) {
        Snapshot s = snapshot();

        // When no guard has been reached and none has fired, no summary line is written.
        if (!s.anyActive() && !s.anyTriggered()) {
            return;
        }

        // The log lists invalid-length blocks before capacity caps, the reverse of the Snapshot
        // field order.
        VHAccelerator.LOGGER.info(
                "[VHA][Hardening] summary ({}): active[tagParser={}, translatable={}, byteBuf={}] blocked[snbtDepth={}, translatableTemplate={}, translatableVisit={}, byteBufInvalidLen={}] capped[byteBufCapacity={}]",
                phase,
                s.tagParserActive(),
                s.translatableActive(),
                s.byteBufActive(),
                s.snbtDepthBlocked(),
                s.translatableTemplateBlocked(),
                s.translatableVisitBlocked(),
                s.byteBufInvalidLengthBlocked(),
                s.byteBufCapacityCapped()
        );
    }

    /**
     * Immutable copy of the flags and totals taken at snapshot time.
     */
    public record Snapshot(
            boolean tagParserActive,
            boolean translatableActive,
            boolean byteBufActive,
            long snbtDepthBlocked,
            long translatableTemplateBlocked,
            long translatableVisitBlocked,
            long byteBufCapacityCapped,
            long byteBufInvalidLengthBlocked
    ) {
        public boolean anyActive() {
            return tagParserActive || translatableActive || byteBufActive;
        }

        /**
         * True once any counter is above zero; activation flags alone do not count.
         */
        public boolean anyTriggered() {
            return snbtDepthBlocked > 0
                    || translatableTemplateBlocked > 0
                    || translatableVisitBlocked > 0
                    || byteBufCapacityCapped > 0
                    || byteBufInvalidLengthBlocked > 0;
        }
    }
}
