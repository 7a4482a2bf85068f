/*
 * Checks the tick crash guard on a running server. An ordinary entity or block entity whose tick
 * throws runs once and is then left out of ticking, and the server does not stop. A player's
 * failure, or an Error from any entity, still reaches the level's crash handling as an
 * IllegalStateException. Both tests go through Game, so the types it names load only after
 * TestLaunch.server has booted.
 */
package dev.syrelin.vhaccelerator.bugfix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import dev.syrelin.vhaccelerator.TestLaunch;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pufferfish;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import org.junit.jupiter.api.Test;

class TickCrashGuardTest {
    @Test
    void aCrashingEntityOrBlockEntityIsQuarantinedAndTheServerKeepsTicking() throws Exception {
        TestLaunch.server("");
        Game.crashingTicksAreQuarantined();
    }

    @Test
    void playersAndFatalErrorsStillReachTheLevelsCrashHandling() throws Exception {
        TestLaunch.server("");
        Game.playersAndFatalErrorsAreNotGuarded();
    }

    /** Loaded after the launch, so the game types it names are woven. */
    static final class Game {
        /**
         * The cast only works on entities whose class implements QuarantinedTickable after
         * weaving.
         */
        static boolean quarantined(Entity entity) {
            return ((QuarantinedTickable) entity).vha$isTickQuarantined();
        }

        static void crashingTicksAreQuarantined() throws Exception {
            DedicatedServer server = TestLaunch.server("");
            ServerLevel level = server.m_129783_();
            AtomicInteger entityTicks = new AtomicInteger();
            AtomicInteger blockTicks = new AtomicInteger();
            // The anonymous Pufferfish counts each m_8119_ call and then throws, so the count
            // shows how often the guard let it run.
            Pufferfish fish = new Pufferfish(EntityType.f_20516_, level) {
                @Override
                public void m_8119_() {
                    entityTicks.incrementAndGet();
                    throw new IllegalStateException("broken entity");
                }
            };
            // Its type's factory returns null and lists no blocks. The block entity is only needed
            // as something to tick, through the ticker below.
            BlockEntity block = new BlockEntity(new BlockEntityType<>((pos, state) -> null, Set.of()), BlockPos.f_121853_,
                    Blocks.AIR.m_49966_()) { };
            // Both are added on the server thread through TestLaunch.onServer, the thread that
            // then ticks them.
            TestLaunch.onServer(() -> {
                level.addFreshEntity(fish);
                // The ticker counts its calls and throws, just as the entity does.
                level.m_7726_().m_7131_(0, 0).addAndRegisterBlockEntity(block, (world, pos, state, entity) -> {
                    blockTicks.incrementAndGet();
                    throw new IllegalStateException("broken block entity");
                });
            });
            // After three ticks each counter must still be 1, so neither was ticked again after
            // its first throw, while the server's m_129918_ stays false.
            TestLaunch.ticks(3);
            assertFalse(server.m_129918_());
            assertTrue(quarantined(fish));
            assertEquals(1, entityTicks.get());
            assertEquals(1, blockTicks.get());
        }

        static void playersAndFatalErrorsAreNotGuarded() throws Exception {
            ServerLevel level = TestLaunch.server("").m_129783_();
            // The player is built on the level's server with a random id. guardEntityTick is
            // called on it directly, without adding it to the level.
            ServerPlayer player = new ServerPlayer(level.m_142572_(), level, new GameProfile(UUID.randomUUID(), "p"));
            // A player's IllegalArgumentException must come out as an IllegalStateException rather
            // than be swallowed by the guard.
            assertThrows(IllegalStateException.class, () -> level.guardEntityTick(entity -> {
                throw new IllegalArgumentException("broken player");
            }, player));
            Pufferfish fish = new Pufferfish(EntityType.f_20516_, level);
            // A StackOverflowError from an ordinary mob also passes through the guard as an
            // IllegalStateException.
            assertThrows(IllegalStateException.class, () -> level.guardEntityTick(entity -> {
                throw new StackOverflowError();
            }, fish));
            // Neither entity may be quarantined, since the guard handled neither failure.
            assertFalse(quarantined(player) || quarantined(fish));
        }
    }
}
