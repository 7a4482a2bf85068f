/*
 * Counts down retry delays in ticks after failures. onFailure arms the next of three escalating
 * delays, tick fires once that delay elapses, and reset restarts the sequence.
 */
package dev.syrelin.vhaccelerator.client.update;

/** Failure retry policy: waits 30s, 2m and 10m, then gives up. */
final class UpdateRetryPolicy {
    private static final int[] DELAY_TICKS = {600, 2400, 12000};
    private int retriesScheduled;
    private int ticksRemaining = -1;

    boolean onFailure() {
        if (retriesScheduled >= DELAY_TICKS.length) { ticksRemaining = -1; return false; }
        ticksRemaining = DELAY_TICKS[retriesScheduled++];
        return true;
    }

    boolean tick() {
        if (ticksRemaining < 0) return false;
        // Because of the pre-decrement, a 600-tick delay returns true on the 600th call, not the
        // 601st.
        if (--ticksRemaining > 0) return false;
        ticksRemaining = -1;
        return true;
    }

    boolean isPending() { return ticksRemaining >= 0; }

    void reset() { retriesScheduled = 0; ticksRemaining = -1; }
}
