/*
 * Tracks at most one in-flight server settings request, plus a token marking the current
 * connection epoch and the last reply snapshot. Every public method except fail first calls
 * synchronize, which resets all state when the observed connection differs from the remembered
 * one. Every path that drops a pending request calls its callback with either the reply or
 * UNAVAILABLE, whether it was replaced, reset, failed or timed out.
 */
package dev.syrelin.vhaccelerator.client.config;

import dev.syrelin.vhaccelerator.config.ServerSettingsService;
import dev.syrelin.vhaccelerator.network.ServerSettingsProtocol;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.function.Consumer;

public final class ServerSettingsSession {
    /**
     * Five seconds in nanoseconds, added to the begin time to form the deadline.
     */
    private static final long TIMEOUT_NANOS = 5_000_000_000L;
    /**
     * Held weakly so the session does not keep a closed connection alive. Once it is collected,
     * get() returns null, so the next non-null connection triggers a reset.
     */
    private WeakReference<Object> connection = new WeakReference<>(null);
    private Object token = new Object();
    /**
     * Never reset, so request ids keep rising across connections and a late reply cannot match a
     * newer request.
     */
    private long sequence;
    private Pending pending;
    private ServerSettingsService.Result snapshot = unavailable();

    private record Pending(long id, Object token, long deadline, Consumer<ServerSettingsService.Result> callback) {}

    public Object token(Object currentConnection) { synchronize(currentConnection); return token; }
    public ServerSettingsService.Result snapshot(Object currentConnection) { synchronize(currentConnection); return snapshot; }

    public void reset(Object currentConnection) {
        var old = pending;
        connection = new WeakReference<>(currentConnection);
        token = new Object();
        pending = null;
        snapshot = unavailable();
        // The old callback runs after the state is replaced, so it receives the fresh UNAVAILABLE
        // snapshot.
        if (old != null) old.callback().accept(snapshot);
    }

    public ServerSettingsProtocol.Request begin(
            Object currentConnection, Map<String, Object> changes, long now, Consumer<ServerSettingsService.Result> callback) {
        synchronize(currentConnection);
        long id = ++sequence;
        var old = pending;
        pending = new Pending(id, token, now + TIMEOUT_NANOS, callback);
        // The request this one replaces is answered UNAVAILABLE, so its caller does not wait forever.
        if (old != null) old.callback().accept(unavailable());
        return new ServerSettingsProtocol.Request(id, changes);
    }

    public boolean accept(Object currentConnection, ServerSettingsProtocol.Reply reply) {
        synchronize(currentConnection);
        var request = pending;
        // A reply counts only if its request belongs to the current token and carries the pending
        // id. For example, if request 4 was replaced by 5, a reply with id 4 returns false and
        // leaves request 5 and the snapshot untouched.
        if (request == null || request.token() != token || request.id() != reply.id()) return false;
        pending = null;
        snapshot = reply.result();
        request.callback().accept(snapshot);
        return true;
    }

    public void fail() {
        var request = pending;
        pending = null;
        snapshot = unavailable();
        if (request != null) request.callback().accept(snapshot);
    }

    public void tick(Object currentConnection, long now) {
        synchronize(currentConnection);
        // Difference comparison stays correct when nanoTime wraps around.
        if (pending != null && now - pending.deadline() >= 0) fail();
    }

    private void synchronize(Object currentConnection) { if (connection.get() != currentConnection) reset(currentConnection); }
    private static ServerSettingsService.Result unavailable() { return ServerSettingsService.Result.failure(ServerSettingsService.Status.UNAVAILABLE); }
}
