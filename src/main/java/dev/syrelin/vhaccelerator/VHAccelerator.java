/*
 * Mod entry point whose constructor wires every startup hook. It registers the common config spec
 * and the settings network, then adds mod-bus listeners that record ServerLaunchTimer checkpoints
 * at common setup, dedicated-server setup and load complete. It also adds Forge-bus listeners for
 * command registration, leak cleanup on entity leave, world unload and server stop, the mixin tree
 * release at server start and on each server tick, and end-of-run metric summaries. Client-only
 * setup is handed to VHAcceleratorClient only when running on the client distribution.
 */
package dev.syrelin.vhaccelerator;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.logging.LogUtils;
import dev.syrelin.vhaccelerator.bugfix.TickCrashGuardSupport;
import dev.syrelin.vhaccelerator.bugfix.VanillaBugFixMetrics;
import dev.syrelin.vhaccelerator.compat.CompatMixinGroups;
import dev.syrelin.vhaccelerator.compat.buildinggadgets.CompactTemplateLookup;
import dev.syrelin.vhaccelerator.compat.modleaks.ModLeakCleanup;
import dev.syrelin.vhaccelerator.compat.vaulthunters.VaultChallengeUnloadEvents;
import dev.syrelin.vhaccelerator.config.ServerSettingsCommand;
import dev.syrelin.vhaccelerator.config.VHAcceleratorConfig;
import dev.syrelin.vhaccelerator.diagnostics.RecipeDifferentialDump;
import dev.syrelin.vhaccelerator.diagnostics.blockshape.BlockShapeCommand;
import dev.syrelin.vhaccelerator.leaks.FakePlayerAdvancementsCleanup;
import dev.syrelin.vhaccelerator.mixinmemory.MixinTreeReleaseHook;
import dev.syrelin.vhaccelerator.network.EntityAndNetworkMetrics;
import dev.syrelin.vhaccelerator.network.ServerSettingsNetwork;
import dev.syrelin.vhaccelerator.registry.ObjectHolderDispatch;
import dev.syrelin.vhaccelerator.security.CrashHardeningMetrics;
import dev.syrelin.vhaccelerator.startup.ServerLaunchTimer;
import dev.syrelin.vhaccelerator.worldgen.StructureAndChunkGenMetrics;
import dev.syrelin.vhaccelerator.worldgen.WorldgenOptMetrics;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLDedicatedServerSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.slf4j.Logger;

@Mod(VHAccelerator.MOD_ID)
public final class VHAccelerator {
    public static final String MOD_ID = "vhaccelerator";
    public static final Logger LOGGER = LogUtils.getLogger();

    public VHAccelerator() {
        ServerLaunchTimer.checkpoint("construction", "hook:VHAccelerator constructor");
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        // COMMON type, so the same spec is loaded on both the client and the dedicated server.
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, VHAcceleratorConfig.COMMON_SPEC);
        ServerSettingsNetwork.register();
        modBus.addListener((FMLCommonSetupEvent event) ->
                ServerLaunchTimer.checkpoint("common_setup", "listener:FMLCommonSetupEvent"));
        modBus.addListener((FMLDedicatedServerSetupEvent event) ->
                ServerLaunchTimer.checkpoint("sided_setup", "listener:FMLDedicatedServerSetupEvent"));
        modBus.addListener((FMLLoadCompleteEvent event) -> {
            String holders = ObjectHolderDispatch.summaryLine();
            if (holders != null) LOGGER.info(holders);
            // When the holder summary is non-null it is logged before releaseIndex runs, and the
            // load_complete checkpoint is recorded after both.
            ObjectHolderDispatch.releaseIndex();
            ServerLaunchTimer.checkpoint("load_complete", "listener:FMLLoadCompleteEvent");
        });

        IEventBus forgeBus = MinecraftForge.EVENT_BUS;
        forgeBus.addListener(VHAccelerator::registerCommands);
        forgeBus.addListener(ModLeakCleanup::onEntityLeaveWorld);
        forgeBus.addListener(ModLeakCleanup::onWorldUnload);
        forgeBus.addListener(ModLeakCleanup::onServerStopped);
        forgeBus.addListener(VaultChallengeUnloadEvents::onWorldUnload);
        forgeBus.addListener(FakePlayerAdvancementsCleanup::onWorldUnload);
        forgeBus.addListener(FakePlayerAdvancementsCleanup::onServerStopped);
        forgeBus.addListener((ServerStartedEvent event) -> {
            // On each server start the mixin tree release hook runs first, then the compat mixin
            // groups are verified.
            MixinTreeReleaseHook.serverStarted(LOGGER);
            CompatMixinGroups.verifyStartupApplication();
        });
        // The listener does not filter by phase, so the hook sees both the start and the end event
        // of every server tick.
        forgeBus.addListener((TickEvent.ServerTickEvent event) -> MixinTreeReleaseHook.serverTick(event, LOGGER));
        forgeBus.addListener(VHAccelerator::serverStopped);

        // Only on the physical client; the client class is named by its full name in this branch
        // alone, so a dedicated server never runs its init.
        if (FMLEnvironment.dist.isClient()) {
            dev.syrelin.vhaccelerator.client.VHAcceleratorClient.init(modBus);
        }
    }

    private static void registerCommands(RegisterCommandsEvent event) {
        // Builds one tree under "vha" that holds the server settings node and BlockShapeCommand's
        // node. A "recipes" child is appended to the BlockShapeCommand node; it runs
        // RecipeDifferentialDump against the caller's source behind its own requires check.
        LiteralArgumentBuilder<CommandSourceStack> dump = BlockShapeCommand.node()
                .then(Commands.m_82127_("recipes")
                        .requires(source -> source.m_6761_(4))
                        .executes(context -> RecipeDifferentialDump.execute(context.getSource())));
        event.getDispatcher().register(Commands.m_82127_("vha")
                .then(ServerSettingsCommand.node())
                .then(dump));
    }

    private static void serverStopped(ServerStoppedEvent event) {
        // Deferred template lookup work is shut down before the metric summaries are logged, and
        // every summary carries the tag server_stopped.
        CompactTemplateLookup.shutdownDeferred();
        EntityAndNetworkMetrics.logSummary("server_stopped");
        StructureAndChunkGenMetrics.logSummary("server_stopped");
        WorldgenOptMetrics.logSummary("server_stopped");
        CrashHardeningMetrics.logSummary("server_stopped");
        VanillaBugFixMetrics.logSummary("server_stopped");
        TickCrashGuardSupport.logSummary("server_stopped");
    }
}
