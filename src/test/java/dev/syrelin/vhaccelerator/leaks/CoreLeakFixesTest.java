/*
 * Tests two leak-related behaviours on a launched server. Each test launches first and only then
 * calls into the nested Game class, so the types that Game names load after weaving. The first
 * test gives two pufferfish a brain memory and a player attacker, then removes one as KILLED and
 * the other as UNLOADED_TO_CHUNK. Only the killed fish must lose its memories and attackers. The
 * second test checks that each fake player gets its own PlayerAdvancements, that unloading a world
 * releases the advancements of the fake player in that world, and that halting the server releases
 * the rest.
 */
package dev.syrelin.vhaccelerator.leaks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.mojang.authlib.GameProfile;
import dev.syrelin.vhaccelerator.TestLaunch;
import dev.syrelin.vhaccelerator.mixin.leaks.BrainMemoryAccessor;
import dev.syrelin.vhaccelerator.mixin.leaks.LivingEntityLeakAccessor;
import dev.syrelin.vhaccelerator.mixin.leaks.PlayerAdvancementsAccessor;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.animal.Pufferfish;
import net.minecraft.world.level.biome.Biome;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.world.WorldEvent;
import org.junit.jupiter.api.Test;

class CoreLeakFixesTest {
    @Test
    void aLivingEntityRemovedForGoodDropsItsMemoriesAndAttackers() throws Exception {
        TestLaunch.server("");
        Game.destroyedEntitiesDropReferences();
    }

    @Test
    void aFakePlayerGetsItsOwnAdvancementsReleasedOnWorldUnloadAndStop() throws Exception {
        TestLaunch.server("");
        Game.fakePlayerAdvancementsAreIsolated();
    }

    /** Loaded after the launch, so the game types it names are woven. */
    static final class Game {
        static void destroyedEntitiesDropReferences() throws Exception {
            ServerLevel level = TestLaunch.server("").m_129783_();
            // The attacker is a real ServerPlayer with a random UUID; the damage below records it
            // as each fish's attacker.
            ServerPlayer attacker = new ServerPlayer(level.m_142572_(), level, new GameProfile(UUID.randomUUID(), "a"));
            MemoryModuleType<String> memory = new MemoryModuleType<>("home");
            LivingEntityLeakAccessor[] fish = new LivingEntityLeakAccessor[2];
            for (int i = 0; i < 2; i++) {
                Pufferfish each = new Pufferfish(EntityType.f_20516_, level);
                fish[i] = (LivingEntityLeakAccessor) each;
                // Both fish hold the value "here" under the "home" memory before they are removed.
                fish[i].vhaccelerator$getBrain().m_21879_(memory, "here");
                each.m_6469_(DamageSource.m_19370_(attacker), 1);
                // The first fish is removed as KILLED and the second as UNLOADED_TO_CHUNK, and the
                // assertions below contrast the two.
                each.remove(i == 0 ? Entity.RemovalReason.KILLED : Entity.RemovalReason.UNLOADED_TO_CHUNK);
            }
            // The killed fish's memory reads back as Optional.empty and both of its last-hurt
            // fields are null.
            assertEquals(Optional.empty(), ((BrainMemoryAccessor) fish[0].vhaccelerator$getBrain()).vhaccelerator$getMemories().get(memory));
            assertNull(fish[0].vhaccelerator$getLastHurtByMob());
            assertNull(fish[0].vhaccelerator$getLastHurtByPlayer());
            // The fish unloaded to its chunk keeps both its memory and its player attacker.
            assertNotEquals(Optional.empty(), ((BrainMemoryAccessor) fish[1].vhaccelerator$getBrain()).vhaccelerator$getMemories().get(memory));
            assertSame(attacker, fish[1].vhaccelerator$getLastHurtByPlayer());
        }

        static void fakePlayerAdvancementsAreIsolated() throws Exception {
            DedicatedServer server = TestLaunch.server("");
            ServerLevel overworld = server.m_129783_();
            // The side level uses its own dimension key, test:side, with a directly held biome,
            // which keeps it apart from the overworld.
            ServerLevel side = new ServerLevel(server, ResourceKey.m_135785_(ResourceKey.m_135788_(new ResourceLocation("dimension")),
                    new ResourceLocation("test", "side")), Holder.direct(new Biome(0.5F)));
            // The away fake player shares this profile with a real ServerPlayer created later, to
            // show the two do not share advancements.
            GameProfile shared = new GameProfile(UUID.randomUUID(), "[Miner]");
            FakePlayer away = new FakePlayer(side, shared);
            FakePlayer home = new FakePlayer(overworld, new GameProfile(UUID.randomUUID(), "[Crafter]"));
            PlayerList players = server.m_6846_();

            PlayerAdvancements awayAdvancements = players.getPlayerAdvancements(away);
            PlayerAdvancements homeAdvancements = players.getPlayerAdvancements(home);
            // Asking twice for the same fake player returns the same instance.
            assertSame(awayAdvancements, players.getPlayerAdvancements(away));
            // A real player with the same profile gets a different instance than the fake player.
            assertNotSame(awayAdvancements, players.getPlayerAdvancements(new ServerPlayer(server, overworld, shared)));

            // The unload event is posted on the server thread, and it names only the side level.
            TestLaunch.onServer(() -> MinecraftForge.EVENT_BUS.post(new WorldEvent.Unload(side)));
            assertNull(((PlayerAdvancementsAccessor) awayAdvancements).vhaccelerator$getPlayer());
            // The home fake player is in the overworld, so its advancements still point at it
            // after the side level unloads.
            assertSame(home, ((PlayerAdvancementsAccessor) homeAdvancements).vhaccelerator$getPlayer());
            // After the halt, the home fake player's advancements no longer point at it either.
            server.halt(true);
            assertNull(((PlayerAdvancementsAccessor) homeAdvancements).vhaccelerator$getPlayer());
        }
    }
}
