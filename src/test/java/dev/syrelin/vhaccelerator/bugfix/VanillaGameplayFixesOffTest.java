package dev.syrelin.vhaccelerator.bugfix;

import static dev.syrelin.vhaccelerator.bugfix.VanillaGameplayFixesTest.fish;
import static dev.syrelin.vhaccelerator.bugfix.VanillaGameplayFixesTest.lastAttacker;
import static dev.syrelin.vhaccelerator.bugfix.VanillaGameplayFixesTest.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import dev.syrelin.vhaccelerator.TestLaunch;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.animal.Pufferfish;
import net.minecraft.world.entity.projectile.FishingHook;
import org.junit.jupiter.api.Test;

class VanillaGameplayFixesOffTest {
    @Test
    void switchedOffTheGameKeepsItsOwnBehaviour() throws Exception {
        VanillaGameplayFixesTest.level = TestLaunch.server("[optimizations]\nfixVanillaGameplayBugs = false\n").m_129783_();
        Pufferfish mob = fish();
        Pufferfish target = fish();
        mob.m_6710_(target);
        target.m_21153_(0);
        mob.baseTick();
        assertSame(target, mob.m_5448_());

        Pufferfish caught = fish();
        new FishingHook(player(), VanillaGameplayFixesTest.level, 0, 0).pullEntity(caught);
        assertNull(lastAttacker(caught));

        Pufferfish dead = fish();
        dead.m_29618_(2);
        dead.m_21153_(0);
        ServerPlayer swimmer = player();
        dead.playerTouch(swimmer);
        assertEquals(17.0F, swimmer.m_21223_());
    }
}
