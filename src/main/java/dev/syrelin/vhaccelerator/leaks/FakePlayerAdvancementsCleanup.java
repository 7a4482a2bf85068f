/*
 * Builds one PlayerAdvancements per fake-player UUID on first request and caches it in a
 * concurrent map. Later requests rebind the cached object to the current player instance. The
 * world-unload and server-stopped handlers remove matching entries, call m_135978_ on each, null
 * its player back-reference and record the count. Both handlers then replace the packet listener
 * on Forge's fake-player dummy connection, found once by reflection, with a no-op listener. This
 * happens when that connection's fake player is in the unloading level, or always on server stop.
 */
package dev.syrelin.vhaccelerator.leaks;

import dev.syrelin.vhaccelerator.VHAccelerator;
import dev.syrelin.vhaccelerator.mixin.leaks.PlayerAdvancementsAccessor;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.world.WorldEvent;

/**
 * Keeps an isolated {@link PlayerAdvancements} per fake player UUID and detaches them when their
 * level unloads or the server stops.
 */
public final class FakePlayerAdvancementsCleanup {
    /**
     * Keying by UUID lets a new fake-player instance with the same UUID reuse its entry. Entries
     * live until a detach or clearForTests removes them.
     */
    private static final Map<UUID, PlayerAdvancements> FAKE_ADVANCEMENTS = new ConcurrentHashMap<>();

    /**
     * Kept separate from dummyConnection so that a failed lookup, which leaves the connection
     * null, is not retried on every unload.
     */
    private static volatile boolean dummyConnectionLookupAttempted;
    private static volatile Connection dummyConnection;

    /** Packet listener that ignores disconnects and reports the dummy connection. */
    private static final PacketListener NOOP_PACKET_LISTENER = new PacketListener() {
        @Override
        public void m_7026_(Component reason) {
        }

        // Returns whatever the reflective lookup cached, which is null before any lookup or after
        // a failed one.
        @Override
        public Connection m_6198_() {
            return dummyConnection;
        }
    };

    private FakePlayerAdvancementsCleanup() {
    }

    /**
     * Returns (and lazily creates) the isolated advancement map for the given player's UUID.
     */
    public static PlayerAdvancements getOrCreate(PlayerList playerList, MinecraftServer server, ServerPlayer player) {
        // On a miss, the backing file is named "<uuid>.json" in the directory returned by
        // m_129843_ for f_78174_. m_135978_ runs right after construction, before the object is
        // cached and counted as isolated.
        UUID uuid = player.m_142081_();
        PlayerAdvancements advancements = FAKE_ADVANCEMENTS.get(uuid);
        if (advancements == null) {
            File dir = server.m_129843_(LevelResource.f_78174_).toFile();
            File file = new File(dir, uuid + ".json");
            advancements = new PlayerAdvancements(
                    server.m_129933_(),
                    playerList,
                    server.m_129889_(),
                    file,
                    player);
            advancements.m_135978_();
            FAKE_ADVANCEMENTS.put(uuid, advancements);
            CoreLeakFixMetrics.recordFakePlayerAdvancementsIsolated();
            if (CoreLeakFixMetrics.claimFirstFakePlayerLog()) {
                VHAccelerator.LOGGER.info("[VHA][CoreLeaks] FakePlayer advancements isolation active (uuid={})", uuid);
            }
        } else {
            // Rebind the cached advancements to the current player instance.
            advancements.m_135979_(player);
        }
        return advancements;
    }

    public static void onWorldUnload(WorldEvent.Unload event) {
        LevelAccessor level = event.getWorld();
        // Null levels and levels for which m_5776_ returns true are ignored, with no detach and no
        // connection cleanup.
        if (level == null || level.m_5776_()) {
            return;
        }
        int detached = detachForLevel(level);
        if (detached > 0) {
            CoreLeakFixMetrics.recordFakePlayerAdvancementsDetached(detached);
        }
        clearDummyConnectionIfMatching(level);
    }

    public static void onServerStopped(ServerStoppedEvent event) {
        int detached = detachAll();
        if (detached > 0) {
            CoreLeakFixMetrics.recordFakePlayerAdvancementsDetached(detached);
        }
        // A null level matches every level, so the dummy listener is replaced whenever its player
        // is a FakePlayer.
        clearDummyConnectionIfMatching(null);
        // Logged last so the summary already includes the detachments recorded just above.
        CoreLeakFixMetrics.logSummary(VHAccelerator.LOGGER, "server_stopped");
    }

    /**
     * An entry is detached if its owner's f_19853_ is the same object as the unloading level.
     * Entries whose owner is already null are detached on any unload. Removal goes through the
     * iterator, which ConcurrentHashMap's entry set supports while other threads use the map.
     */
    static int detachForLevel(LevelAccessor unloadingLevel) {
        int detached = 0;
        Iterator<Map.Entry<UUID, PlayerAdvancements>> iterator = FAKE_ADVANCEMENTS.entrySet().iterator();
        while (iterator.hasNext()) {
            PlayerAdvancements advancements = iterator.next().getValue();
            ServerPlayer owner = ((PlayerAdvancementsAccessor) advancements).vhaccelerator$getPlayer();
            if (owner != null && owner.f_19853_ != unloadingLevel) {
                continue;
            }
            detachEntry(advancements);
            iterator.remove();
            detached++;
        }
        return detached;
    }

    /**
     * Removes every entry whatever its owner and returns how many were removed.
     */
    static int detachAll() {
        int detached = 0;
        Iterator<Map.Entry<UUID, PlayerAdvancements>> iterator = FAKE_ADVANCEMENTS.entrySet().iterator();
        while (iterator.hasNext()) {
            detachEntry(iterator.next().getValue());
            iterator.remove();
            detached++;
        }
        return detached;
    }

    /**
     * Catching the exception keeps one failing entry from aborting the caller's loop. The
     * back-reference is still nulled, and the caller still removes the entry from the map.
     */
    private static void detachEntry(PlayerAdvancements advancements) {
        try {
            advancements.m_135978_();
        } catch (RuntimeException ignored) {
            // Best-effort; the player back-reference is still cleared below.
        }
        ((PlayerAdvancementsAccessor) advancements).vhaccelerator$setPlayer(null);
    }

    /**
     * Swaps the Forge fake-player dummy connection's packet listener to a no-op when its fake player
     * is in the unloading level, or in any level when {@code unloadingLevel} is null.
     */
    private static void clearDummyConnectionIfMatching(LevelAccessor unloadingLevel) {
        clearDummyConnectionIfMatching(resolveDummyConnection(), unloadingLevel);
    }

    /**
     * Same cleanup against an explicit connection.
     *
     * @return whether the listener was replaced
     */
    static boolean clearDummyConnectionIfMatching(Connection connection, LevelAccessor unloadingLevel) {
        // Returns false for a null connection, a listener that is not a
        // ServerGamePacketListenerImpl, a non-FakePlayer player, or a level mismatch. Any
        // RuntimeException raised along the way is logged as a warning and also yields false.
        if (connection == null) {
            return false;
        }
        try {
            PacketListener listener = connection.m_129538_();
            if (!(listener instanceof ServerGamePacketListenerImpl gameListener)) {
                return false;
            }
            ServerPlayer player = gameListener.f_9743_;
            if (!(player instanceof FakePlayer)) {
                return false;
            }
            if (unloadingLevel != null && player.f_19853_ != unloadingLevel) {
                return false;
            }
            connection.m_129505_(NOOP_PACKET_LISTENER);
            return true;
        } catch (RuntimeException failure) {
            VHAccelerator.LOGGER.warn(
                    "[VHA][CoreLeaks] Skipped FakePlayer dummy-connection cleanup on world unload: {}",
                    failure.toString());
            return false;
        }
    }

    static PacketListener noopPacketListenerForTests() {
        return NOOP_PACKET_LISTENER;
    }

    private static Connection resolveDummyConnection() {
        if (dummyConnectionLookupAttempted) {
            return dummyConnection;
        }
        // The flag is set before the lookup, so a failure or a non-Connection field value is never
        // retried and the method keeps returning null.
        dummyConnectionLookupAttempted = true;
        try {
            Class<?> handlerClass = Class.forName(
                    "net.minecraftforge.common.util.FakePlayer$FakePlayerNetHandler");
            Field field = handlerClass.getDeclaredField("DUMMY_CONNECTION");
            field.setAccessible(true);
            Object value = field.get(null);
            if (value instanceof Connection conn) {
                dummyConnection = conn;
            }
        } catch (ReflectiveOperationException ignored) {
            // Lookup failed; the dummy-connection cleanup becomes a no-op.
        }
        return dummyConnection;
    }

    /** Test/diagnostic hook. */
    public static int trackedCountForTests() {
        // Reports the number of UUIDs currently cached, for tests and diagnostics.
        return FAKE_ADVANCEMENTS.size();
    }

    public static void clearForTests() {
        FAKE_ADVANCEMENTS.clear();
    }
}
