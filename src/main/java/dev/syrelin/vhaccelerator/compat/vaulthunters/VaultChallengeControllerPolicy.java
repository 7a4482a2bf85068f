/*
 * Decides map replacement and null-guard use from the setting passed in as an argument, without
 * reading config itself.
 */
package dev.syrelin.vhaccelerator.compat.vaulthunters;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Pure policy helpers for ChallengeController null-guard behavior. */
public final class VaultChallengeControllerPolicy {

    private VaultChallengeControllerPolicy() {
    }

    public static boolean shouldApplyNullGuard(boolean settingEnabled, boolean upgradedToConcurrentMap) {
        return settingEnabled || upgradedToConcurrentMap;
    }

    /**
     * When the setting is on, a non-null map that is not already a ConcurrentHashMap is copied
     * into one with a starting size of at least 16. Null keys and values are dropped because
     * ConcurrentHashMap rejects them: a three-entry HashMap with one null value becomes a
     * two-entry map. In all other cases the same map is returned.
     */
    public static <V> Map<UUID, V> upgradeManagersMapIfNeeded(Map<UUID, V> current, boolean settingEnabled) {
        if (!settingEnabled || current == null || current instanceof ConcurrentHashMap) {
            return current;
        }
        ConcurrentHashMap<UUID, V> concurrent = new ConcurrentHashMap<>(Math.max(16, current.size()));
        for (Map.Entry<UUID, V> entry : current.entrySet()) {
            UUID key = entry.getKey();
            V value = entry.getValue();
            if (key != null && value != null) {
                concurrent.put(key, value);
            }
        }
        return concurrent;
    }
}
