package dev.syrelin.vhaccelerator.backport.fix;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Duplicate-free concurrent copy; later changes to the caller's collection don't affect it. */
public final class ReloadBarrierSet {
    private ReloadBarrierSet() {
    }

    /**
     * Iterates once and collapses duplicates. A null element throws, because the ConcurrentHashMap
     * key set rejects null.
     */
    public static <T> Set<T> copyOf(Iterable<? extends T> elements) {
        Set<T> set = ConcurrentHashMap.newKeySet();
        for (T element : elements) set.add(element);
        return set;
    }
}
