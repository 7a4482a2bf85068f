/*
 * Drives the client's server-settings request end to end against a test server. A joined client
 * asks as a plain player and is DENIED, then is made an operator and gets OK with 100 values.
 * Last, two requests are sent while the server thread is held, and the earlier one is replaced.
 * Every reply is bridged from its callback into a CompletableFuture with a ten-second wait, so a
 * missing answer fails by timeout instead of hanging.
 */
package dev.syrelin.vhaccelerator.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import dev.syrelin.vhaccelerator.TestLaunch;
import dev.syrelin.vhaccelerator.client.config.ServerSettingsClient;
import dev.syrelin.vhaccelerator.config.ServerSettingsService;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.server.ServerLifecycleHooks;
import org.junit.jupiter.api.Test;

class ServerSettingsRequestTest {
    // Game types stay out of the test class's own methods, which JUnit resolves before the launch.
    private static final class Game {
        /**
         * One profile is used both for the player placed on join and for op(), so the grant
         * reaches that same player.
         */
        static final GameProfile PROFILE = new GameProfile(UUID.randomUUID(), "Player");

        // A client logs in to the running server: the handshake links the two ends, the server places the player.
        static void join() throws Exception {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            Minecraft client = new Minecraft();
            client.joinWorld();
            // The server's end of the link, handed first to the handshake and then to the player
            // list.
            Connection remote = new Connection(PacketFlow.SERVERBOUND);
            assertTrue(NetworkHooks.handshake(client.m_91403_().m_6198_(), remote));
            // Placing the player runs on the server thread through TestLaunch.onServer.
            TestLaunch.onServer(() -> server.m_6846_().placeNewPlayer(remote, new ServerPlayer(server, server.m_129783_(), PROFILE)));
        }

        // The server thread waits until released, so the requests sent meanwhile stay unanswered.
        static CountDownLatch holdTheServer() {
            // The queued task blocks the server executor on the latch, so tasks queued after it
            // wait too. The ten-second cap keeps a missed countDown from blocking the server for
            // good.
            CountDownLatch latch = new CountDownLatch(1);
            ServerLifecycleHooks.getCurrentServer().execute(() -> {
                try {
                    latch.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException interrupted) {
                    // The Runnable cannot rethrow, so the interrupt flag is restored instead.
                    Thread.currentThread().interrupt();
                }
            });
            return latch;
        }

        static void op() {
            ServerLifecycleHooks.getCurrentServer().m_6846_().op(PROFILE);
        }
    }

    /**
     * Sends an empty change map and waits at most ten seconds. get throws TimeoutException if no
     * reply arrives.
     */
    private static ServerSettingsService.Result request() throws Exception {
        CompletableFuture<ServerSettingsService.Result> reply = new CompletableFuture<>();
        ServerSettingsClient.request(Map.of(), reply::complete);
        return reply.get(10, TimeUnit.SECONDS);
    }

    @Test
    void aClientRequestReturnsTheRowsToAnOperatorDeniedToAPlayerAndUnavailableWhenReplaced() throws Exception {
        TestLaunch.server("");
        Game.join();
        // The joined player is not yet an operator.
        assertEquals(ServerSettingsService.Status.DENIED, request().status());
        Game.op();
        ServerSettingsService.Result result = request();
        assertEquals(ServerSettingsService.Status.OK, result.status());
        assertEquals(100, result.values().size());
        // A second request sent before the first is answered: the first is answered UNAVAILABLE, the second OK.
        CompletableFuture<ServerSettingsService.Result> first = new CompletableFuture<>(), second = new CompletableFuture<>();
        // The server is held before sending, so neither request is handled until both are queued.
        CountDownLatch held = Game.holdTheServer();
        ServerSettingsClient.request(Map.of(), first::complete);
        ServerSettingsClient.request(Map.of(), second::complete);
        // Releasing the latch lets the server answer the queued requests.
        held.countDown();
        assertEquals(ServerSettingsService.Status.UNAVAILABLE, first.get(10, TimeUnit.SECONDS).status());
        assertEquals(ServerSettingsService.Status.OK, second.get(10, TimeUnit.SECONDS).status());
    }
}
