/*
 * Checks the fixes around Vault Hunters challenge data. A ChallengeManager whose vault world never
 * exists is slipped into ChallengeData before start-up; it must be purged and logged when the
 * server starts. Challenge controllers whose uuid and curses fields are null must still tick,
 * register a manager and save both fields, and ChallengeData must refuse null keys. Managers of a
 * world marked for deletion must stop ticking. When that world unloads they must be detached, and
 * a manager added afterwards must be refused and marked deleted.
 */
package dev.syrelin.vhaccelerator.compat.vaulthunters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.syrelin.vhaccelerator.TestLaunch;
import dev.syrelin.vhaccelerator.mixin.compat.vaulthunters.ChallengeDataAccessor;
import iskallia.vault.block.entity.challenge.ChallengeControllerBlockEntity;
import iskallia.vault.block.entity.challenge.EliteControllerBlockEntity;
import iskallia.vault.core.vault.challenge.base.ChallengeManager;
import iskallia.vault.core.world.storage.VirtualWorld;
import iskallia.vault.world.data.ChallengeData;
import java.lang.reflect.Field;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.world.WorldEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class VaultChallengeFixesTest {
    @BeforeAll
    static void boot() throws Exception {
        // The second argument runs before the server starts, so the listener it registers fires
        // during start-up.
        TestLaunch.server("", () -> Game.leaveAnOrphanForTheStart());
    }

    @Test
    void aManagerWhoseWorldIsGoneIsPurgedWhenTheServerStarts() throws Exception {
        Game.orphanPurgedAtStart();
    }

    @Test
    void controllersWithMissingFieldsTickAndSaveAndNullKeysAreRefused() throws Exception {
        TestLaunch.server("");
        Game.controllersWithMissingFieldsTickAndSaveAndNullKeysAreRefused();
    }

    @Test
    void managersOfUnloadedWorldsStopTickingAndAreDetached() throws Exception {
        TestLaunch.server("");
        Game.managersOfUnloadedWorldsStopTickingAndAreDetached();
    }

    /** Loaded after the launch, so the game types it names are woven. */
    static final class Game {
        static UUID orphan;

        /** As saved challenge data loaded before the start: a manager whose vault world is gone. */
        static void leaveAnOrphanForTheStart() {
            MinecraftForge.EVENT_BUS.addListener((ServerAboutToStartEvent event) -> {
                // key("vault_gone") names a level that is never created, so this manager has no
                // world.
                ChallengeManager manager = new ChallengeManager(UUID.randomUUID(), BlockPos.f_121853_, key("vault_gone"), null);
                // Kept in a static field, so the test that runs later can look the manager up.
                orphan = manager.getUuid();
                ((ChallengeDataAccessor) ChallengeData.get(event.getServer())).vhaccelerator$getManagers().put(orphan, manager);
            });
        }

        static void orphanPurgedAtStart() throws Exception {
            DedicatedServer server = TestLaunch.server("");
            // A non-null value shows the about-to-start listener really ran.
            assertNotNull(orphan);
            assertFalse(ChallengeData.get(server).contains(orphan));
            // Exactly one purge line with a count of 1, so nothing else was purged.
            assertEquals(1, TestLaunch.logged("Purged 1 orphaned ChallengeManager(s) on server start").size());
        }

        static Field field(String name) throws ReflectiveOperationException {
            Field field = ChallengeControllerBlockEntity.class.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        }

        static void clear(ChallengeControllerBlockEntity controller) throws ReflectiveOperationException {
            // Simulates a controller loaded from data that lacks these fields.
            field("uuid").set(controller, null);
            field("curses").set(controller, null);
        }

        static void controllersWithMissingFieldsTickAndSaveAndNullKeysAreRefused() throws Exception {
            DedicatedServer server = TestLaunch.server("");
            ServerLevel level = server.m_129783_();
            ChallengeData data = ChallengeData.get(server);
            BlockEntityType<?> type = new BlockEntityType<>((pos, blockState) -> null, Set.of());
            BlockState state = Blocks.AIR.m_49966_();
            ChallengeControllerBlockEntity fresh = new ChallengeControllerBlockEntity(type, new BlockPos(1, 64, 1), state);
            // A freshly constructed controller has both fields set; only cleared or loaded ones
            // lack them.
            assertNotNull(field("uuid").get(fresh));
            assertNotNull(field("curses").get(fresh));

            ChallengeControllerBlockEntity loaded = new ChallengeControllerBlockEntity(type, new BlockPos(2, 64, 2), state);
            EliteControllerBlockEntity elite = new EliteControllerBlockEntity(type, new BlockPos(3, 64, 3), state);
            loaded.setLevel(level);
            elite.setLevel(level);
            clear(loaded);
            TestLaunch.onServer(() -> {
                loaded.onTick(level, loaded.m_58899_(), state);
                elite.onTick(level, elite.m_58899_(), state);
            });
            // Ticking filled the uuid and registered a manager under it in the data.
            assertTrue(data.contains((UUID) field("uuid").get(loaded)));
            // The elite controller is not cleared, but ticking registers it as well.
            assertTrue(data.contains((UUID) field("uuid").get(elite)));
            // Cleared again, so the save below runs with both fields null and still writes both
            // keys.
            clear(loaded);
            CompoundTag saved = loaded.saveWithoutMetadata();
            assertTrue(saved.m_128441_("uuid") && saved.m_128441_("curses"));

            ChallengeManager unnamed = new ChallengeManager(null, BlockPos.f_121853_, level.m_46472_(), null);
            TestLaunch.onServer(() -> {
                // None of these calls may throw; they run on the server thread like real data
                // updates.
                data.add(level, null);
                data.add(level, unnamed);
                data.remove((UUID) null);
            });
            assertFalse(data.contains((UUID) null));
            assertEquals(Optional.empty(), data.get((UUID) null));
            // Because contains(null) is false, unnamed.getUuid() must be non-null here, so the
            // added manager is found under a real UUID.
            assertTrue(data.contains(unnamed.getUuid()));
        }

        static ResourceKey<Level> key(String name) {
            // A level key in the the_vault namespace under the dimension registry.
            return ResourceKey.m_135785_(ResourceKey.m_135788_(new ResourceLocation("dimension")), new ResourceLocation("the_vault", name));
        }

        static VirtualWorld world(DedicatedServer server, String name) {
            return new VirtualWorld(server, key(name), Holder.direct(new Biome(0.5F)));
        }

        static void managersOfUnloadedWorldsStopTickingAndAreDetached() throws Exception {
            DedicatedServer server = TestLaunch.server("");
            ChallengeData data = ChallengeData.get(server);
            VirtualWorld vault = world(server, "vault_a");
            ChallengeManager ticking = new ChallengeManager(UUID.randomUUID(), BlockPos.f_121853_, vault.m_46472_(), null);
            // Created now but only added after the world has unloaded.
            ChallengeManager late = new ChallengeManager(UUID.randomUUID(), BlockPos.f_121853_, vault.m_46472_(), null);
            TestLaunch.onServer(() -> {
                // Putting the world in the server's map makes the server tick it, and through it
                // the manager.
                server.forgeGetWorldMap().put(vault.m_46472_(), vault);
                data.add(vault, ticking);
            });
            TestLaunch.ticks(2);
            assertTrue(ticking.getTicks() > 0);

            vault.markForDeletion();
            // One tick lets the deletion mark take effect; the count is then frozen across the
            // next two ticks.
            TestLaunch.ticks(1);
            int ticks = ticking.getTicks();
            TestLaunch.ticks(2);
            assertEquals(ticks, ticking.getTicks());

            TestLaunch.onServer(() -> {
                // The world is taken out of the map before the unload event, the same order the
                // server uses when it drops a level.
                server.forgeGetWorldMap().remove(vault.m_46472_());
                MinecraftForge.EVENT_BUS.post(new WorldEvent.Unload(vault));
                // Added after the unload, so it must be refused instead of attached to a dead
                // world.
                data.add(vault, late);
            });
            assertFalse(data.contains(ticking.getUuid()));
            assertFalse(data.contains(late.getUuid()));
            assertTrue(late.isDeleted());
        }
    }
}
