package dev.syrelin.vhaccelerator.compat.thermalfuels;

import java.util.concurrent.locks.ReentrantLock;

/**
 * The deferred-until-read state of one Thermal fuel manager's converted-fuel
 * scan, guarded by a single lock. A deferral records the recipe manager the
 * scan is owed for; {@link #begin()} hands it out once and keeps the lock held
 * until {@link #end()}, so no deferral or discard lands while the owed scan runs.
 */
public final class DeferredConvertedFuels<R> {

    /**
     * One lock guards all three fields. Because begin() keeps it held for the whole scan, other
     * threads block until end() and never see building set.
     */
    private final ReentrantLock lock = new ReentrantLock();

    private R pending;
    private boolean owed;
    private boolean building;

    /**
     * Records the recipe manager whose scan is owed.
     *
     * @return {@code false} while an owed scan is being built, in which case
     *         nothing is recorded
     */
    public boolean tryDefer(R recipeManager) {
        lock.lock();
        try {
            // Another thread cannot reach this point while a scan runs, since begin() still holds
            // the lock. Only a reentrant call from the scanning thread itself sees building set.
            if (this.building) {
                return false;
            }

            this.pending = recipeManager;
            this.owed = true;

            return true;
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Drops any owed scan, unless an owed scan is currently being built.
     */
    public void discard() {
        lock.lock();
        try {
            if (this.building) {
                return;
            }

            this.pending = null;
            this.owed = false;
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Hands the owed recipe manager out exactly once and keeps the lock held
     * until {@link #end()}. Returns {@code null} when nothing is owed or an
     * owed scan is already being built; in that case the lock is not held.
     */
    public R begin() {
        // There is no try/finally here. On a non-null return the lock stays held, and the same
        // thread must call end() exactly once or the lock is never released.
        this.lock.lock();

        // A reentrant begin() during a build takes one more hold and releases it here, so the hold
        // count stays where the outer begin() left it.
        if (!this.owed || this.building) {
            this.lock.unlock();
            return null;
        }

        R manager = this.pending;
        this.pending = null;
        this.owed = false;
        this.building = true;

        return manager;
    }

    /**
     * Ends an owed scan: clears the building flag and releases the lock
     * {@link #begin()} took and kept.
     */
    public void end() {
        // Cleared before unlocking so the next lock holder sees no build in progress. Calling
        // end() from a thread that does not hold the lock throws IllegalMonitorStateException.
        this.building = false;
        this.lock.unlock();
    }

    /**
     * Whether a scan is owed.
     */
    public boolean isOwed() {
        this.lock.lock();
        try {
            return this.owed;
        } finally {
            this.lock.unlock();
        }
    }

}
