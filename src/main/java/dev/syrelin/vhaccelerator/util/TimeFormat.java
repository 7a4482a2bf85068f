package dev.syrelin.vhaccelerator.util;

import java.util.Locale;

/**
 * Small helpers for "nanos -> millis" conversion and ".3f" millisecond formatting.
 */
public final class TimeFormat {
    private TimeFormat() {
    }

    /**
     * Truncates toward zero: 1_999_999 ns gives 1, and -1_999_999 gives -1.
     */
    public static long nanosToMillis(long nanos) {
        return nanos / 1_000_000L;
    }

    /**
     * Example: 1_234_567 ns gives "1.235", always with a dot.
     */
    public static String formatMillis(long nanos) {
        return String.format(Locale.ROOT, "%.3f", nanos / 1_000_000.0);
    }
}
