/*
 * Client-side entry point for server settings requests. It finds the current game connection,
 * sends requests through ServerSettingsNetwork and feeds replies, ticks, logins and logouts into
 * one shared ServerSettingsSession. The reply handler and event listeners are registered lazily on
 * the first request, so before then no timeouts or join/leave resets reach the session. The
 * session and snapshot reads still resync, because the session compares connections on every read.
 */
package dev.syrelin.vhaccelerator.client.config;

import dev.syrelin.vhaccelerator.config.ServerSettingsService;
import dev.syrelin.vhaccelerator.network.ServerSettingsNetwork;
import dev.syrelin.vhaccelerator.network.ServerSettingsProtocol;

import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.Connection;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public final class ServerSettingsClient {
    private static final ServerSettingsSession SESSION = new ServerSettingsSession();
    private static boolean initialized;

    private ServerSettingsClient() {}

    public static boolean connected() {
        return connection() != null;
    }

    /**
     * The returned token is opaque and changes whenever the connection changes or the session
     * resets; callers keep it and hand it back to requestFor.
     */
    public static Object session() {
        return SESSION.token(connection());
    }

    public static ServerSettingsService.Result snapshot() {
        return SESSION.snapshot(connection());
    }

    public static void requestFor(Object session, Map<String, Object> changes, Consumer<ServerSettingsService.Result> callback) {
        // Identity check: a token from an earlier connection or reset is answered UNAVAILABLE
        // without anything being sent.
        if (session != session()) { callback.accept(unavailable()); return; }
        request(changes, callback);
    }
    public static void request(Map<String, Object> changes, Consumer<ServerSettingsService.Result> callback) {
        initialize();
        var connection = connection();
        if (!ServerSettingsNetwork.compatible(connection)) {
            // Resetting also answers any request still pending with UNAVAILABLE before this caller
            // gets its own UNAVAILABLE.
            SESSION.reset(connection);
            callback.accept(unavailable());
            return;
        }
        // The pending entry with its deadline is recorded before sending, so a prompt reply can
        // find it; if sending throws, fail() answers the callback UNAVAILABLE.
        var request = SESSION.begin(connection, changes, System.nanoTime(), callback);
        try { ServerSettingsNetwork.request(connection, request); }
        catch (RuntimeException unavailable) { SESSION.fail(); }
    }

    private static void initialize() {
        // The flag makes the registration below run only once, so listeners are not added twice.
        if (initialized) return;
        initialized = true;
        ServerSettingsNetwork.receiveOnClient((connection, reply) -> {
            // Replies arriving on a connection other than the current one are dropped.
            if (connection == connection()) SESSION.accept(connection, reply);
        });
        MinecraftForge.EVENT_BUS.addListener(ServerSettingsClient::tick);
        MinecraftForge.EVENT_BUS.addListener(ServerSettingsClient::joined);
        MinecraftForge.EVENT_BUS.addListener(ServerSettingsClient::left);
    }

    private static void joined(ClientPlayerNetworkEvent.LoggedInEvent event) {
        SESSION.reset(connection());
    }

    private static void left(ClientPlayerNetworkEvent.LoggedOutEvent event) { SESSION.reset(null); }

    private static void tick(TickEvent.ClientTickEvent event) {
        // Checking only in the END phase runs the timeout check once per client tick.
        if (event.phase == TickEvent.Phase.END) SESSION.tick(connection(), System.nanoTime());
    }

    /**
     * Returns null when there is no packet listener, which connected() treats as not connected.
     */
    private static Connection connection() { var listener = Minecraft.m_91087_().m_91403_(); return listener == null ? null : listener.m_6198_(); }
    private static ServerSettingsService.Result unavailable() { return ServerSettingsService.Result.failure(ServerSettingsService.Status.UNAVAILABLE); }
}
