/*
 * Runs two ordered server tests in one launch: a PneumaticCraft drone stops ticking once it is
 * removed, and halting the server logs the three summaries. The order matters because the second
 * test stops the server that the first one uses.
 */
package dev.syrelin.vhaccelerator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import me.desht.pneumaticcraft.common.entity.drone.DroneEntity;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.server.ServerLifecycleHooks;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServerEventsTest {
    // Game types stay out of the test class's own methods, which JUnit resolves before the launch.
    private static final class Game {
        /**
         * Built in the nested class's static initializer, so the drone is created only when Game
         * is first used, after the launch; its level argument is null.
         */
        static final DroneEntity DRONE = new DroneEntity(EntityType.f_20516_, null);

        static int droneTicksAfterItLeavesTheWorld() throws Exception {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            // The drone is added on the server thread, then given two ticks so serverTicks is
            // known to move before removal; one more tick lets the removal take effect.
            TestLaunch.onServer(() -> server.m_129783_().addFreshEntity(DRONE));
            TestLaunch.ticks(2);
            assertTrue(DRONE.serverTicks > 0);
            DRONE.remove(Entity.RemovalReason.KILLED);
            TestLaunch.ticks(1);
            return DRONE.serverTicks;
        }

        static void stop() {
            ServerLifecycleHooks.getCurrentServer().halt(true);
        }
    }

    @Test
    @Order(1)
    void aPneumaticCraftDroneLeavingTheWorldStopsListening() throws Exception {
        TestLaunch.server("");
        int ticks = Game.droneTicksAfterItLeavesTheWorld();
        TestLaunch.ticks(2);
        // Two further ticks with no change show that nothing ticks the removed drone.
        assertEquals(ticks, Game.DRONE.serverTicks);
    }

    @Test
    @Order(2)
    void stopLogsTheSummaries() throws Exception {
        // The launch is shared within the JVM, so this reuses the running server; the log capture
        // starts before the halt so the summaries are caught.
        TestLaunch.server("");
        List<String> log = TestLaunch.captureLog();
        Game.stop();
        for (String summary : List.of("[VHA][EntityNet] summary (server_stopped)", "[VHA][Worldgen] (server_stopped)",
                "[VHA][BugFixes] summary (server_stopped)")) {
            assertTrue(log.stream().anyMatch(line -> line.startsWith(summary)), summary);
        }
    }
}
