/*
 * computeHolder runs computeIfAbsent while holding the lock that monitor returns, which is the
 * registry object itself, so concurrent computeHolder calls on one registry run one at a time;
 * LOADERS is a separate shared lock object.
 */
package dev.syrelin.vhaccelerator.backport.fix;

import java.util.Map;
import java.util.function.Function;

/** Serializes holder creation on the registry's own monitor. */
public final class RegistryWriteLock {
    public static final Object LOADERS = new Object();

    private RegistryWriteLock() {
    }

    public static Object monitor(Object registry) {
        return registry;
    }

    public static <K, V> V computeHolder(
            Object registry, Map<K, V> holders, K key,
            Function<? super K, ? extends V> factory) {
        synchronized (monitor(registry)) {
            return holders.computeIfAbsent(key, factory);
        }
    }
}
