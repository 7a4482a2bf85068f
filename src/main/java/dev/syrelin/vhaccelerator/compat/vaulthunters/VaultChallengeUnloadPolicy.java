/*
 * Holds the unload guard's decisions as static helpers whose inputs come in as arguments or
 * suppliers, so they run without the guard's config and ChallengeData wiring. isWorldActive and
 * shouldDetachOnWorldUnload judge a level against its server. wrapTick builds the per-tick gate,
 * and detachMatching walks a manager map and removes entries from it.
 */
package dev.syrelin.vhaccelerator.compat.vaulthunters;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/**
 * Pure decision helpers for Vault Hunters challenge-manager unload guards (unit-testable).
 */
final class VaultChallengeUnloadPolicy {

    private VaultChallengeUnloadPolicy() {
    }

    /**
     * Active means the world is non-null and not marked for deletion, has a server whose m_129918_
     * is false, and m_129880_ for its own dimension returns this same object. Any other level
     * object under that key makes the world inactive.
     */
    static boolean isWorldActive(ServerLevel world, boolean markedForDeletion) {
        if (world == null || markedForDeletion) {
            return false;
        }
        MinecraftServer server = world.m_142572_();
        if (server == null || server.m_129918_()) {
            return false;
        }
        return server.m_129880_(world.m_46472_()) == world;
    }

    /**
     * Detaches only while m_130010_ is true and m_129918_ is false, and only when m_129880_ for
     * the dimension no longer returns this level. A level that is still returned there is left
     * alone.
     */
    static boolean shouldDetachOnWorldUnload(ServerLevel unloadingLevel) {
        if (unloadingLevel == null) {
            return false;
        }
        MinecraftServer server = unloadingLevel.m_142572_();
        if (server == null || !server.m_130010_() || server.m_129918_()) {
            return false;
        }
        return server.m_129880_(unloadingLevel.m_46472_()) != unloadingLevel;
    }

    /** Boot-purge: {@code onRemove} is used only when the manager's level is not loaded. */
    static boolean shouldCallOnRemoveOnBootPurge(ServerLevel loadedLevel) {
        return loadedLevel == null;
    }

    static <T> Consumer<T> wrapTick(
            BooleanSupplier guardEnabled,
            BooleanSupplier managerAlreadyDeleted,
            BooleanSupplier worldActive,
            Runnable detachStale,
            Consumer<T> original) {
        // Suppliers are read on each event, not at wrap time, so a config or world change takes
        // effect on the next tick. The deletion check runs first and skips the world check when it
        // is true.
        return event -> {
            if (!guardEnabled.getAsBoolean()) {
                original.accept(event);
                return;
            }
            if (managerAlreadyDeleted.getAsBoolean() || !worldActive.getAsBoolean()) {
                detachStale.run();
                return;
            }
            original.accept(event);
        };
    }

    /**
     * Remove managers matching {@code shouldDetach} from a live registry map.
     *
     * @return number of managers removed
     */
    static <M> int detachMatching(
            Map<UUID, M> managers,
            Predicate<M> shouldDetach,
            Consumer<M> detachAction) {
        // A null or empty map returns 0 without calling either callback.
        if (managers == null || managers.isEmpty()) {
            return 0;
        }
        int detached = 0;
        Iterator<Map.Entry<UUID, M>> iterator = managers.entrySet().iterator();
        while (iterator.hasNext()) {
            M manager = iterator.next().getValue();
            // Null values are removed but are neither counted nor passed to the callbacks: for
            // values {null, stale, live}, the method returns 1 and only live remains.
            if (manager == null) {
                iterator.remove();
                continue;
            }
            if (shouldDetach.test(manager)) {
                // The action runs before iterator.remove, so if it throws, the entry stays in the
                // map and the exception propagates.
                detachAction.accept(manager);
                iterator.remove();
                detached++;
            }
        }
        return detached;
    }
}
