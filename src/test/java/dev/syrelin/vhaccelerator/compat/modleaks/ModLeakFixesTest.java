/*
 * Checks fixes that stop mods from holding on to game objects after they are finished with them.
 * The first test posts a player clone event and checks that the removed original stays removed and
 * its private valid field stays false. It then enables and disables spark's Forge plugin and
 * checks that the plugin drops its server, platform and permissions. The second test places three
 * PneumaticCraft controllers, loaded in different ways, and checks that they only count server
 * ticks while they sit in a loaded server level. It also checks that a summary line is logged when
 * the server stops.
 */
package dev.syrelin.vhaccelerator.compat.modleaks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import dev.syrelin.vhaccelerator.TestLaunch;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import me.desht.pneumaticcraft.common.block.entity.ProgrammableControllerBlockEntity;
import me.lucko.spark.forge.plugin.ForgeServerSparkPlugin;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.world.WorldEvent;
import org.junit.jupiter.api.Test;

class ModLeakFixesTest {
    @Test
    void curiosCloneRevivesOnlyCapabilitiesAndSparkDropsItsServer() throws Exception {
        TestLaunch.server("");
        Game.curiosAndSpark();
    }

    @Test
    void pncControllersListenOnlyWhileLoadedOnTheServerAndTheSummaryIsLoggedAtStop() throws Exception {
        TestLaunch.server("");
        Game.pncControllers();
    }

    /** Loaded after the launch, so the game types it names are woven. */
    static final class Game {
        static Object read(Class<?> owner, Object target, String name) throws ReflectiveOperationException {
            // Looks the field up on the owner that declares it, because getDeclaredField does not
            // search superclasses; this is why read takes Entity.class for a ServerPlayer.
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        }

        static void curiosAndSpark() throws Exception {
            DedicatedServer server = TestLaunch.server("");
            ServerLevel level = server.m_129783_();
            ServerPlayer original = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), "p"));
            // The respawned player reuses the original's m_36316_ profile, as a respawn would.
            ServerPlayer respawned = new ServerPlayer(server, level, original.m_36316_());
            // The original is removed before the clone event, so the check below shows that
            // handling the clone did not bring it back.
            original.remove(Entity.RemovalReason.KILLED);
            // Curios subscribed its handler when it was constructed.
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(respawned, original, true));
            assertTrue(original.m_146910_());
            assertEquals(false, read(Entity.class, original, "valid"));

            ForgeServerSparkPlugin spark = new ForgeServerSparkPlugin(server);
            spark.enable();
            spark.disable();
            assertNull(read(ForgeServerSparkPlugin.class, spark, "server"));
            assertNull(read(ForgeServerSparkPlugin.class, spark, "platform"));
            // An empty map, not null: the registered permissions were cleared, not dropped.
            assertEquals(Map.of(), read(ForgeServerSparkPlugin.class, spark, "registeredPermissions"));
        }

        static void pncControllers() throws Exception {
            DedicatedServer server = TestLaunch.server("");
            // A second level beside the server's m_129783_ level, with a single fixed biome, that
            // can later be unloaded on its own.
            ServerLevel side = new ServerLevel(server, ResourceKey.m_135785_(ResourceKey.m_135788_(new ResourceLocation("dimension")),
                    new ResourceLocation("test", "pnc")), Holder.direct(new Biome(0.5F)));
            // The factory returning null is enough here, because the controllers are constructed
            // directly.
            BlockEntityType<ProgrammableControllerBlockEntity> type = new BlockEntityType<>((pos, state) -> null, Set.of());
            List<ProgrammableControllerBlockEntity> controllers = List.of(
                    new ProgrammableControllerBlockEntity(type, BlockPos.f_121853_, Blocks.AIR.m_49966_()),
                    new ProgrammableControllerBlockEntity(type, BlockPos.f_121853_, Blocks.AIR.m_49966_()),
                    new ProgrammableControllerBlockEntity(type, BlockPos.f_121853_, Blocks.AIR.m_49966_()));
            // Controller 0 only gets onLoad and never joins a level's chunk, so it must never
            // count a tick.
            controllers.get(0).onLoad();
            // Both placements run on the server thread: one into the server's m_129783_ level and
            // one into the side level's chunk at 0, 0.
            TestLaunch.onServer(() -> {
                server.m_129783_().m_7726_().m_7131_(0, 0).addAndRegisterBlockEntity(controllers.get(1), null);
                ((LevelChunk) side.m_7726_().m_7587_(0, 0, ChunkStatus.f_62317_, true)).addAndRegisterBlockEntity(controllers.get(2), null);
            });
            // Two ticks are enough for both placed controllers to count at least one.
            TestLaunch.ticks(2);
            assertEquals(0, controllers.get(0).serverTicks);
            assertTrue(controllers.get(1).serverTicks > 0 && controllers.get(2).serverTicks > 0);

            TestLaunch.onServer(() -> MinecraftForge.EVENT_BUS.post(new WorldEvent.Unload(side)));
            // Taken after the side level's unload, so a later equal value proves no tick was
            // counted afterwards.
            int unloadedTicks = controllers.get(2).serverTicks;
            // Started before halt, so the summary line logged at server stop is captured.
            List<String> log = TestLaunch.captureLog();
            server.halt(true);
            int stoppedTicks = controllers.get(1).serverTicks;
            // A tick event posted by hand after the halt; a controller still subscribed would
            // count it.
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
            assertEquals(stoppedTicks, controllers.get(1).serverTicks);
            assertEquals(unloadedTicks, controllers.get(2).serverTicks);
            assertTrue(log.contains(ModLeakFixMetrics.summaryLine("server_stopped")), log::toString);
        }
    }
}
