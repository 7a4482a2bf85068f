/*
 * Holds a duplicate-free array of requested keys compared by reference identity rather than
 * equals, rejecting null entries while building it.
 */
package dev.syrelin.vhaccelerator.compat.crafttweaker.removals;

import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

public final class RequestedKeys {
    private final Object[] keys;

    public RequestedKeys(Collection<?> requested) {
        // Identity-backed set: the same object given twice is kept once, but two equal yet
        // distinct objects both stay.
        Set<Object> distinct = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Object key : requested) {
            if (key == null) {
                throw new IllegalArgumentException("A requested key cannot be null");
            }
            distinct.add(key);
        }
        this.keys = distinct.toArray();
    }

    Object[] keys() {
        return this.keys;
    }

    public int size() {
        return this.keys.length;
    }

    public boolean contains(Object key) {
        for (Object candidate : this.keys) if (candidate == key) return true;
        return false;
    }
}
