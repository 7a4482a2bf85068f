/*
 * Keeps ChallengeManager instances from ticking or staying registered once their Vault dimension
 * is deleting, unloading or gone. shouldRejectAttach refuses attachment to an inactive world. The
 * wrapper from wrapServerTickListener detaches a manager when a tick finds it deleted or its world
 * inactive. onServerStarting and onServerWorldUnload remove matching managers from ChallengeData's
 * map through VaultChallengeUnloadPolicy.detachMatching. Every path flags the manager deleted
 * before any onRemove or onDetach call and counts its work in atomic metrics, and the guard paths
 * step aside when the unload-hang setting is off.
 */
package dev.syrelin.vhaccelerator.compat.vaulthunters;

import dev.syrelin.vhaccelerator.VHAccelerator;
import dev.syrelin.vhaccelerator.config.VHAcceleratorConfig;
import dev.syrelin.vhaccelerator.mixin.compat.vaulthunters.ChallengeDataAccessor;

import iskallia.vault.core.vault.challenge.base.ChallengeManager;
import iskallia.vault.core.world.storage.VirtualWorld;
import iskallia.vault.world.data.ChallengeData;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartingEvent;

/**
 * Guards {@link ChallengeData} ticker wiring during The Vault dimension unload.
 */
public final class VaultChallengeUnloadGuard {

    /**
     * Cap on logged dimension names; the set is cleared when it is reached.
     */
    private static final int MAX_LOGGED_DIMENSIONS = 256;

    /**
     * Dimension names already logged at info by shouldRejectAttach; also cleared at every server
     * start.
     */
    private static final Set<String> LOGGED_REJECTED_DIMENSIONS = ConcurrentHashMap.newKeySet();
    /**
     * Metrics for each guard path, read through the test accessors below.
     */
    private static final AtomicLong PURGED_ON_START = new AtomicLong();
    private static final AtomicLong DETACHED_ON_UNLOAD = new AtomicLong();
    private static final AtomicLong STALE_TICKS_BLOCKED = new AtomicLong();
    private static final AtomicLong ATTACHES_REJECTED = new AtomicLong();
    /**
     * Same resolve-once caching as the controller guard's curses field: the flag is set after the
     * first attempt, so a missing unregisterZone method stays null and is not looked up again.
     */
    private static volatile boolean unregisterZoneResolved;
    private static volatile Method unregisterZoneMethod;

    private VaultChallengeUnloadGuard() {
    }

    /**
     * A world is active only if it is not a VirtualWorld marked for deletion and it passes
     * VaultChallengeUnloadPolicy.isWorldActive. A null world is inactive.
     */
    public static boolean isWorldActiveForChallenge(ServerLevel world) {
        boolean markedForDeletion = world instanceof VirtualWorld virtualWorld
                && virtualWorld.isMarkedForDeletion();
        return VaultChallengeUnloadPolicy.isWorldActive(world, markedForDeletion);
    }

    /**
     * Returns true to refuse an attach only when the setting is on and the world is inactive. The
     * refused manager is flagged deleted, so its tick wrapper and later purges treat it as stale.
     */
    public static boolean shouldRejectAttach(ServerLevel world, ChallengeManager manager) {
        if (!VHAcceleratorConfig.fixVaultChallengeUnloadHangEnabled()) {
            return false;
        }
        if (isWorldActiveForChallenge(world)) {
            return false;
        }
        if (manager != null) {
            manager.setDeleted(true);
        }
        ATTACHES_REJECTED.incrementAndGet();
        // Log deduplication is per dimension, not per manager: many managers refused in one
        // dimension produce one info line and debug lines after it.
        String dimName = world != null ? world.m_46472_().m_135782_().toString() : "null";
        if (LOGGED_REJECTED_DIMENSIONS.size() >= MAX_LOGGED_DIMENSIONS) {
            LOGGED_REJECTED_DIMENSIONS.clear();
        }
        if (LOGGED_REJECTED_DIMENSIONS.add(dimName)) {
            VHAccelerator.LOGGER.info(
                    "[VHA][VaultCompat] Skipped attaching ChallengeManager {} to inactive/deleting world {}",
                    manager != null ? manager.getUuid() : "null",
                    dimName);
        } else {
            VHAccelerator.LOGGER.debug(
                    "[VHA][VaultCompat] Skipped attaching ChallengeManager {} to inactive/deleting world {}",
                    manager != null ? manager.getUuid() : "null",
                    dimName);
        }
        return true;
    }

    /**
     * The wrapper checks config, manager deletion and world activity on every tick. The world is
     * captured here, so once that level object stops passing isWorldActiveForChallenge,
     * detachStaleManager runs in place of the original listener.
     */
    public static Consumer<TickEvent.ServerTickEvent> wrapServerTickListener(
            ChallengeManager manager,
            ServerLevel world,
            Consumer<TickEvent.ServerTickEvent> original) {
        return VaultChallengeUnloadPolicy.wrapTick(
                VHAcceleratorConfig::fixVaultChallengeUnloadHangEnabled,
                () -> manager == null || manager.isDeleted(),
                () -> isWorldActiveForChallenge(world),
                () -> detachStaleManager(manager, world),
                original);
    }

    /**
     * Clears the rejection log set on every start, even when the setting is off. It then purges
     * managers left in ChallengeData whose dimension is deleted, missing or inactive. A
     * RuntimeException is logged as a warning and does not stop the server from starting.
     */
    public static void onServerStarting(ServerStartingEvent event) {
        LOGGED_REJECTED_DIMENSIONS.clear();
        if (!VHAcceleratorConfig.fixVaultChallengeUnloadHangEnabled()) {
            return;
        }
        MinecraftServer server = event.getServer();
        if (server == null || server.m_129783_() == null) {
            return;
        }
        try {
            ChallengeData data = ChallengeData.get(server);
            // The manager map is reached through the ChallengeDataAccessor mixin interface. If
            // ChallengeData does not implement it, nothing is purged.
            if (!(data instanceof ChallengeDataAccessor accessor)) {
                return;
            }
            int purged = purgeStaleManagers(server, accessor.vhaccelerator$getManagers());
            if (purged > 0) {
                PURGED_ON_START.addAndGet(purged);
                VHAccelerator.LOGGER.info(
                        "[VHA][VaultCompat] Purged {} orphaned ChallengeManager(s) on server start for missing/deleting Vault dimensions",
                        purged);
            }
        } catch (RuntimeException failure) {
            VHAccelerator.LOGGER.warn("[VHA][VaultCompat] Skipped server-start ChallengeData purge: {}",
                    failure.toString());
        }
    }

    /**
     * @param server running server
     * @param managers live ChallengeData manager map
     * @return number of managers detached and removed
     */
    static int purgeStaleManagers(MinecraftServer server, Map<UUID, ChallengeManager> managers) {
        if (server == null) {
            return 0;
        }
        // A manager is stale if it is already deleted or its dimension resolves to no active
        // world. A null dimension gives a null world, so it counts as stale.
        return VaultChallengeUnloadPolicy.detachMatching(managers,
                manager -> {
                    ServerLevel world = manager.dimension != null ? server.m_129880_(manager.dimension) : null;
                    return manager.isDeleted() || !isWorldActiveForChallenge(world);
                },
                manager -> {
                    ServerLevel world = manager.dimension != null ? server.m_129880_(manager.dimension) : null;
                    manager.setDeleted(true);
                    // A manager whose level is not loaded gets onRemove and then onDetach. A
                    // manager whose level is still loaded skips onRemove and only has its zone
                    // unregistered by reflection before onDetach.
                    if (VaultChallengeUnloadPolicy.shouldCallOnRemoveOnBootPurge(world)) {
                        safeRemoveAndDetach(server, manager);
                    } else {
                        safeUnregisterZoneAndDetach(server, manager);
                    }
                });
    }

    /**
     * Detach vault challenge managers before their dimension closes.
     */
    public static void onServerWorldUnload(ServerLevel unloadingLevel) {
        if (!VHAcceleratorConfig.fixVaultChallengeUnloadHangEnabled()) {
            return;
        }
        if (!VaultChallengeUnloadPolicy.shouldDetachOnWorldUnload(unloadingLevel)) {
            return;
        }
        MinecraftServer server = unloadingLevel.m_142572_();
        if (server == null || server.m_129783_() == null) {
            return;
        }
        ChallengeData data = ChallengeData.get(server);
        if (!(data instanceof ChallengeDataAccessor accessor)) {
            return;
        }
        // Players of detached managers are collected into a set, so each is sent one ChallengeData
        // update after all removals rather than one per manager.
        Set<UUID> affectedPlayers = new HashSet<>();
        int detached = detachManagersForDimension(server, unloadingLevel.m_46472_(),
                accessor.vhaccelerator$getManagers(), affectedPlayers);
        if (detached > 0) {
            DETACHED_ON_UNLOAD.addAndGet(detached);
            for (UUID playerId : affectedPlayers) {
                // Players that m_11259_ does not return are skipped, and an update failure for one
                // player does not stop the rest.
                ServerPlayer player = server.m_6846_().m_11259_(playerId);
                if (player != null) {
                    try {
                        data.sendUpdatesToClient(player);
                    } catch (RuntimeException ignored) {
                    }
                }
            }
            VHAccelerator.LOGGER.info(
                    "[VHA][VaultCompat] Detached {} ChallengeManager(s) before closing dimension {}",
                    detached,
                    unloadingLevel.m_46472_().m_135782_());
        }
    }

    /**
     * Detaches each manager whose dimension equals the unloading key; a null key detaches nothing,
     * and managers with a null dimension never match. Before removal, a matched manager's players
     * are added to affectedPlayers when both are non-null. The manager is then flagged deleted,
     * given onRemove and detached.
     */
    static int detachManagersForDimension(MinecraftServer server,
            ResourceKey<Level> unloadingDimension,
            Map<UUID, ChallengeManager> managers,
            Set<UUID> affectedPlayers) {
        if (unloadingDimension == null) {
            return 0;
        }
        return VaultChallengeUnloadPolicy.detachMatching(managers,
                manager -> unloadingDimension.equals(manager.dimension),
                manager -> {
                    if (affectedPlayers != null && manager.players != null) {
                        affectedPlayers.addAll(manager.players);
                    }
                    manager.setDeleted(true);
                    safeRemoveAndDetach(server, manager);
                });
    }

    /**
     * Runs from the tick wrapper instead of the original listener. It counts and logs at info each
     * time it runs, without deduplication, and an onDetach failure is logged as a warning rather
     * than thrown.
     */
    private static void detachStaleManager(ChallengeManager manager, ServerLevel world) {
        STALE_TICKS_BLOCKED.incrementAndGet();
        if (manager != null) {
            manager.setDeleted(true);
            try {
                manager.onDetach();
            } catch (RuntimeException failure) {
                VHAccelerator.LOGGER.warn(
                        "[VHA][VaultCompat] Error detaching stale ChallengeManager {}: {}",
                        manager.getUuid(),
                        failure.toString());
            }
        }
        VHAccelerator.LOGGER.info(
                "[VHA][VaultCompat] Blocked stale ChallengeManager {} tick on unloaded/closing dimension {}",
                manager != null ? manager.getUuid() : "null",
                world != null ? world.m_46472_().m_135782_() : "null");
    }

    /**
     * onRemove is skipped when server is null and its RuntimeExceptions are ignored, so onDetach
     * still runs.
     */
    private static void safeRemoveAndDetach(MinecraftServer server, ChallengeManager manager) {
        if (server != null) {
            try {
                manager.onRemove(server);
            } catch (RuntimeException ignored) {
            }
        }
        safeDetachOnly(manager);
    }

    /** Boot-purge path for managers whose level is still loaded: unregister the zone without {@code onRemove}. */
    private static void safeUnregisterZoneAndDetach(MinecraftServer server, ChallengeManager manager) {
        if (server != null && manager != null) {
            // If the private unregisterZone(MinecraftServer) cannot be resolved, or calling it
            // fails, the zone step is skipped and only onDetach runs.
            Method method = resolveUnregisterZoneMethod();
            if (method != null) {
                try {
                    method.invoke(manager, server);
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                }
            }
        }
        safeDetachOnly(manager);
    }

    private static Method resolveUnregisterZoneMethod() {
        if (!unregisterZoneResolved) {
            Method resolved = null;
            try {
                resolved = ChallengeManager.class.getDeclaredMethod("unregisterZone", MinecraftServer.class);
                resolved.setAccessible(true);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
            unregisterZoneMethod = resolved;
            unregisterZoneResolved = true;
        }
        return unregisterZoneMethod;
    }

    /**
     * onDetach failures are ignored, so detachMatching's iterator.remove still runs after the
     * action.
     */
    private static void safeDetachOnly(ChallengeManager manager) {
        try {
            manager.onDetach();
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Test-only readers of the metric counters.
     */
    static long purgedOnStartForTests() {
        return PURGED_ON_START.get();
    }

    static long detachedOnUnloadForTests() {
        return DETACHED_ON_UNLOAD.get();
    }

    static long staleTicksBlockedForTests() {
        return STALE_TICKS_BLOCKED.get();
    }

    static long attachesRejectedForTests() {
        return ATTACHES_REJECTED.get();
    }

    /**
     * Leaves the cached unregisterZone lookup in place.
     */
    static void resetMetricsForTests() {
        LOGGED_REJECTED_DIMENSIONS.clear();
        PURGED_ON_START.set(0);
        DETACHED_ON_UNLOAD.set(0);
        STALE_TICKS_BLOCKED.set(0);
        ATTACHES_REJECTED.set(0);
    }
}
