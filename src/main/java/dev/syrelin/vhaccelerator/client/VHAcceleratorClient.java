/*
 * Client-side setup, called from the mod constructor only on the physical client. It registers the
 * client config spec and makes the vault loot policy ask the client master switch for permission.
 * It then adds Forge-bus listeners that register the client "vha" settings command and run leak
 * cleanup on client ticks, world unload and logout.
 */
package dev.syrelin.vhaccelerator.client;

import dev.syrelin.vhaccelerator.client.compat.modleaks.ModLeakCleanupClient;
import dev.syrelin.vhaccelerator.client.config.ClientSettingsCommand;
import dev.syrelin.vhaccelerator.compat.vaulthunters.VaultLootCdfPolicy;

import net.minecraft.commands.Commands;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;

/** The physical client's part of the mod's setup, kept apart so common code names no client type. */
public final class VHAcceleratorClient {
    private VHAcceleratorClient() {
    }

    public static void init(IEventBus modBus) {
        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, VHAcceleratorClientConfig.CLIENT_SPEC);
        // Follows the client master switch; the shape rule does too, registered by the mixin plugin.
        VaultLootCdfPolicy.registerClientPermission(VHAcceleratorClientConfig::optimizationsEnabled);

        IEventBus forgeBus = MinecraftForge.EVENT_BUS;
        forgeBus.addListener((RegisterClientCommandsEvent event) ->
                event.getDispatcher().register(Commands.m_82127_("vha").then(ClientSettingsCommand.node())));
        forgeBus.addListener(ModLeakCleanupClient::onClientTick);
        forgeBus.addListener(ModLeakCleanupClient::onClientWorldUnload);
        forgeBus.addListener(ModLeakCleanupClient::onClientLoggedOut);
    }
}
