/*
 * Checks three gameplay changes on a running server, and through vanilla checks what the game does
 * when the option is off. A mob drops a target that has died. A fishing hook pull records the
 * angler as the caught entity's attacker, but never makes the angler its own attacker. A dead
 * pufferfish no longer hurts a player it touches. Game builds fresh entities on the server level
 * for each step.
 */
package dev.syrelin.vhaccelerator.bugfix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.mojang.authlib.GameProfile;
import dev.syrelin.vhaccelerator.TestLaunch;
import dev.syrelin.vhaccelerator.mixin.leaks.LivingEntityLeakAccessor;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Pufferfish;
import net.minecraft.world.entity.projectile.FishingHook;
import org.junit.jupiter.api.Test;

class VanillaGameplayFixesTest {
    @Test
    void deadTargetsFishingPullsAndDeadPufferfishAreFixed() throws Exception {
        TestLaunch.server("");
        Game.fixed();
    }

    /** Loaded after the launch, so the game types it names are woven. */
    static final class Game {
        static ServerLevel level() throws Exception {
            return TestLaunch.server("").m_129783_();
        }

        static Pufferfish fish() throws Exception {
            return new Pufferfish(EntityType.f_20516_, level());
        }

        static ServerPlayer player() throws Exception {
            return new ServerPlayer(level().m_142572_(), level(), new GameProfile(UUID.randomUUID(), "p"));
        }

        static LivingEntity lastAttacker(LivingEntity entity) {
            // Reads vhaccelerator$getLastHurtByMob through the LivingEntityLeakAccessor cast,
            // which only works on woven LivingEntity classes.
            return ((LivingEntityLeakAccessor) entity).vhaccelerator$getLastHurtByMob();
        }

        static void fixed() throws Exception {
            Pufferfish mob = fish();
            Pufferfish target = fish();
            // After m_6710_ with a live target, one baseTick must leave m_5448_ returning that
            // target.
            mob.m_6710_(target);
            mob.baseTick();
            assertSame(target, mob.m_5448_());
            // Once the target gets m_21153_(0), the next baseTick must clear the mob's m_5448_ to
            // null.
            target.m_21153_(0);
            mob.baseTick();
            assertNull(mob.m_5448_());

            ServerPlayer angler = player();
            FishingHook hook = new FishingHook(angler, level(), 0, 0);
            Pufferfish caught = fish();
            // Pulling another entity records the angler as that entity's last attacker.
            hook.pullEntity(caught);
            assertSame(angler, lastAttacker(caught));
            // Pulling the angler itself must not record the angler as its own attacker.
            hook.pullEntity(angler);
            assertNull(lastAttacker(angler));

            Pufferfish puffed = fish();
            // After m_29618_(2), one touch brings the swimmer's m_21223_ to 17.
            puffed.m_29618_(2);
            ServerPlayer swimmer = player();
            puffed.playerTouch(swimmer);
            assertEquals(17.0F, swimmer.m_21223_());
            // After m_21153_(0), a second touch must leave the value at 17, so the dead pufferfish
            // deals nothing.
            puffed.m_21153_(0);
            puffed.playerTouch(swimmer);
            assertEquals(17.0F, swimmer.m_21223_());
        }

        static void vanilla() throws Exception {
            Pufferfish mob = fish();
            Pufferfish target = fish();
            mob.m_6710_(target);
            // Here the target is dead before the first baseTick, and the game keeps it as m_5448_.
            target.m_21153_(0);
            mob.baseTick();
            assertSame(target, mob.m_5448_());

            Pufferfish caught = fish();
            new FishingHook(player(), level(), 0, 0).pullEntity(caught);
            // With the option off, the pull records no attacker.
            assertNull(lastAttacker(caught));

            Pufferfish dead = fish();
            dead.m_29618_(2);
            dead.m_21153_(0);
            ServerPlayer swimmer = player();
            dead.playerTouch(swimmer);
            // The dead pufferfish's single touch still takes the swimmer to 17.
            assertEquals(17.0F, swimmer.m_21223_());
        }
    }
}
