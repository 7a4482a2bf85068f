/*
 * One-shot countdown of end-phase ticks: arm restarts it, and tick reports true exactly once, when
 * the count reaches zero.
 */
package dev.syrelin.vhaccelerator.mixinmemory;

final class LateSweepSchedule {

    private final int delayTicks;
    private int remaining;

    LateSweepSchedule(int delayTicks) {
        this.delayTicks = delayTicks;
    }

    void arm() {
        this.remaining = this.delayTicks;
    }

    boolean tick(boolean endPhase) {
        // With a delay of zero or less, arm leaves nothing to count, and tick never returns true.
        if (this.remaining <= 0 || !endPhase) {
            return false;
        }
        this.remaining--;
        return this.remaining == 0;
    }
}
