/*
 * Converts a millisecond deadline to nanoseconds and returns the wait left, never below zero.
 */
package dev.syrelin.vhaccelerator.backport.modernfix.server;

public final class ServerEventLoopWait {
    private static final long NANOS_PER_MILLISECOND = 1_000_000L;

    private ServerEventLoopWait() {
    }

    public static long remainingNanos(long nextTickTimeMillis, long currentTimeNanos) {
        long nextTickNanos = nextTickTimeMillis * NANOS_PER_MILLISECOND;
        // A 5 ms deadline at 4,000,000 ns gives 1,000,000.
        return Math.max(0L, nextTickNanos - currentTimeNanos);
    }
}
