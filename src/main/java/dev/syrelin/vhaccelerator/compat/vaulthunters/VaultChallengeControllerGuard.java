/*
 * Repairs and guards null state around challenge controllers and their ChallengeManager registry,
 * and counts each repair. The map upgrade and null-guard decisions are handed to
 * VaultChallengeControllerPolicy, with the controller-NPE setting read from config on each call.
 * ensureUuid and ensureCursesList swap null values for fresh ones.
 * ensureControllerCursesInitialized writes a list into the private curses field, which is looked
 * up once by reflection. Every repair and skip path updates a shared atomic counter and goes
 * through logOnce, which logs each distinct key at info and repeats of it at debug.
 */
package dev.syrelin.vhaccelerator.compat.vaulthunters;

import dev.syrelin.vhaccelerator.VHAccelerator;
import dev.syrelin.vhaccelerator.config.VHAcceleratorConfig;

import iskallia.vault.block.entity.challenge.ChallengeControllerBlockEntity;
import iskallia.vault.core.vault.challenge.base.ChallengeManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;

/**
 * Runtime guards for Vault Hunters challenge-controller correctness bugs.
 */
public final class VaultChallengeControllerGuard {

    /**
     * Cap on distinct log keys. When it is reached, logOnce clears the whole set, so keys already
     * seen log at info again.
     */
    private static final int MAX_LOGGED_KEYS = 256;

    /**
     * Keys already logged at info. It is a concurrent set, so any thread may call logOnce.
     */
    private static final Set<String> LOGGED_EVENTS = ConcurrentHashMap.newKeySet();
    /**
     * Running counts of repairs and skipped null cases. They are read through the public getters
     * and zeroed only by resetForTesting.
     */
    private static final AtomicLong REPAIRED_UUIDS = new AtomicLong();
    private static final AtomicLong REPAIRED_CURSES = new AtomicLong();
    private static final AtomicLong BLOCKED_NULL_LOOKUPS = new AtomicLong();
    private static final AtomicLong BLOCKED_NULL_ELITE_ZONES = new AtomicLong();

    /**
     * Set after the first lookup attempt even when that attempt fails, so a missing field is
     * looked up only once and cursesField stays null.
     */
    private static volatile boolean cursesFieldResolved;
    private static volatile Field cursesField;

    private VaultChallengeControllerGuard() {
    }

    /**
     * Returns the map unchanged unless the setting is on; the copy rules are in
     * VaultChallengeControllerPolicy.
     */
    public static Map<UUID, ChallengeManager> upgradeManagersMapIfNeeded(Map<UUID, ChallengeManager> current) {
        return VaultChallengeControllerPolicy.upgradeManagersMapIfNeeded(
                current, VHAcceleratorConfig.fixVaultChallengeControllerNpeEnabled());
    }

    /**
     * True when the setting is on or the map was already upgraded. Because config is read on each
     * call, a map made concurrent earlier keeps its null guard after the setting is turned off.
     */
    public static boolean shouldApplyNullGuard(boolean upgradedToConcurrentMap) {
        return VaultChallengeControllerPolicy.shouldApplyNullGuard(
                VHAcceleratorConfig.fixVaultChallengeControllerNpeEnabled(), upgradedToConcurrentMap);
    }

    public static UUID ensureUuid(UUID current, String source, BlockPos pos) {
        if (current != null) {
            return current;
        }
        // A new random UUID is made on each null call, so repairing the same controller twice
        // gives two different ids; the caller must store the returned value.
        UUID assigned = UUID.randomUUID();
        REPAIRED_UUIDS.incrementAndGet();
        // The key combines source and formatted position, so each source and position pair logs at
        // info once per key-set cycle.
        String key = "uuid:" + source + ":" + formatPos(pos);
        logOnce(key, "[VHA][VaultCompat] Assigned missing UUID {} to ChallengeController at {} ({})",
                assigned, formatPos(pos), source);
        return assigned;
    }

    public static List<String> ensureCursesList(List<String> current, String source, BlockPos pos) {
        if (current != null) {
            return current;
        }
        REPAIRED_CURSES.incrementAndGet();
        String key = "curses:" + source + ":" + formatPos(pos);
        logOnce(key, "[VHA][VaultCompat] Initialized missing curses list on ChallengeController at {} ({})",
                formatPos(pos), source);
        // Returns a new mutable empty list rather than a shared one, so callers may add to it.
        return new ArrayList<>();
    }

    /**
     * Writes a list into the controller only when its curses field is currently null. logOnRepair
     * chooses between the counted, logged repair through ensureCursesList and a silent plain list.
     * Does nothing for a null controller or an unresolved field, and swallows
     * IllegalAccessException and RuntimeException.
     */
    public static void ensureControllerCursesInitialized(Object controller, String source, BlockPos pos,
            boolean logOnRepair) {
        if (controller == null) {
            return;
        }
        Field field = resolveCursesField();
        if (field == null) {
            return;
        }
        try {
            if (field.get(controller) == null) {
                List<String> list = logOnRepair
                        ? ensureCursesList(null, source, pos)
                        : new ArrayList<>();
                field.set(controller, list);
            }
        } catch (IllegalAccessException | RuntimeException ignored) {
        }
    }

    /**
     * Looks up the declared curses field on ChallengeControllerBlockEntity once and caches it. If
     * getDeclaredField or setAccessible fails, null is cached.
     */
    private static Field resolveCursesField() {
        if (!cursesFieldResolved) {
            Field resolved = null;
            try {
                resolved = ChallengeControllerBlockEntity.class.getDeclaredField("curses");
                resolved.setAccessible(true);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
            // cursesField is written before the volatile flag, so a thread that sees the flag as
            // true also sees the stored field.
            cursesField = resolved;
            cursesFieldResolved = true;
        }
        return cursesField;
    }

    /**
     * Returns true, so ChallengeData.add drops the manager, only when the manager is null; that
     * case counts as a blocked null lookup under one shared log key. A non-null manager without a
     * UUID is given one in place and let through with false.
     */
    public static boolean shouldSkipNullManagerAdd(ChallengeManager manager) {
        if (manager == null) {
            BLOCKED_NULL_LOOKUPS.incrementAndGet();
            logOnce("add:null-manager",
                    "[VHA][VaultCompat] Skipped registering null ChallengeManager in ChallengeData.add");
            return true;
        }
        if (manager.getUuid() == null) {
            manager.uuid = ensureUuid(null, "ChallengeData.add", manager.pos);
        }
        return false;
    }

    /**
     * Counts a guarded null-key lookup. The key is per method name, so each method logs at info
     * once per key-set cycle.
     */
    public static void recordNullLookupBlocked(String methodName) {
        BLOCKED_NULL_LOOKUPS.incrementAndGet();
        logOnce("lookup:" + methodName,
                "[VHA][VaultCompat] Guarded null UUID lookup in {} (prevented ConcurrentHashMap NPE)", methodName);
    }

    /**
     * The key is per position, so a repeat skip at the same controller logs at debug.
     */
    public static void recordNullEliteZoneSkipped(BlockPos pos) {
        BLOCKED_NULL_ELITE_ZONES.incrementAndGet();
        logOnce("elite-zone:" + formatPos(pos),
                "[VHA][VaultCompat] Skipped rotating null zone on EliteControllerBlockEntity at {}",
                formatPos(pos));
    }

    public static long repairedUuids() {
        return REPAIRED_UUIDS.get();
    }

    public static long repairedCurses() {
        return REPAIRED_CURSES.get();
    }

    public static long blockedNullLookups() {
        return BLOCKED_NULL_LOOKUPS.get();
    }

    public static long blockedNullEliteZones() {
        return BLOCKED_NULL_ELITE_ZONES.get();
    }

    /* test only */
    static void resetForTesting() {
        // Clears log keys and zeroes the counters; the cached curses field is left as it is.
        LOGGED_EVENTS.clear();
        REPAIRED_UUIDS.set(0);
        REPAIRED_CURSES.set(0);
        BLOCKED_NULL_LOOKUPS.set(0);
        BLOCKED_NULL_ELITE_ZONES.set(0);
    }

    /**
     * A null position is shown as "unknown", so log keys and messages still form.
     */
    private static String formatPos(BlockPos pos) {
        return pos != null ? pos.m_123344_() : "unknown";
    }

    /**
     * Logs at info the first time a key is added and at debug after that. Example: with 256 keys
     * stored, the next call clears the set, adds its own key and logs at info.
     */
    private static void logOnce(String key, String message, Object... args) {
        if (LOGGED_EVENTS.size() >= MAX_LOGGED_KEYS) {
            LOGGED_EVENTS.clear();
        }
        if (LOGGED_EVENTS.add(key)) {
            VHAccelerator.LOGGER.info(message, args);
        } else {
            VHAccelerator.LOGGER.debug(message, args);
        }
    }
}
