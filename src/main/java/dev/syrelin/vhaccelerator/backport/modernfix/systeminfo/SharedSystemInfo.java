/*
 * Lazily creates one oshi SystemInfo and shares it with every caller, using double-checked locking
 * on a volatile field.
 */
package dev.syrelin.vhaccelerator.backport.modernfix.systeminfo;

import oshi.SystemInfo;

public final class SharedSystemInfo {
    private static volatile SystemInfo instance;

    private SharedSystemInfo() {
    }

    public static SystemInfo get() {
        SystemInfo current = instance;
        if (current != null) {
            return current;
        }

        synchronized (SharedSystemInfo.class) {
            // The field is read again under the lock so a thread that lost the race returns the
            // instance already built.
            current = instance;
            if (current == null) {
                current = new SystemInfo();
                instance = current;
            }
            return current;
        }
    }
}
