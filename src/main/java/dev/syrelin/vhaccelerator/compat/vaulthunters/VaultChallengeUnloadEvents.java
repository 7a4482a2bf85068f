/*
 * Forge world-unload hook that passes a server level to
 * VaultChallengeUnloadGuard.onServerWorldUnload. It does so only when the unload-hang fix is on
 * and the the_vault mod is loaded.
 */
package dev.syrelin.vhaccelerator.compat.vaulthunters;

import dev.syrelin.vhaccelerator.VHAccelerator;
import dev.syrelin.vhaccelerator.config.VHAcceleratorConfig;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.fml.ModList;

/**
 * Forge event hooks for challenge-manager unload guards.
 */
public final class VaultChallengeUnloadEvents {

    private VaultChallengeUnloadEvents() {
    }

    public static void onWorldUnload(WorldEvent.Unload event) {
        if (!VHAcceleratorConfig.fixVaultChallengeUnloadHangEnabled()) {
            return;
        }
        LevelAccessor world = event.getWorld();
        if (!(world instanceof ServerLevel serverLevel)) {
            return;
        }
        ModList mods = ModList.get();
        // The mod check comes before any reference to the guard, which uses the_vault types.
        if (mods == null || !mods.isLoaded("the_vault")) {
            return;
        }
        // RuntimeException and LinkageError, such as a class from the_vault failing to link, are
        // logged as a warning with the dimension name instead of leaving the unload event.
        try {
            VaultChallengeUnloadGuard.onServerWorldUnload(serverLevel);
        } catch (RuntimeException | LinkageError failure) {
            VHAccelerator.LOGGER.warn(
                    "[VHA][VaultCompat] Skipped challenge-manager unload cleanup for {}: {}",
                    serverLevel.m_46472_().m_135782_(),
                    failure.toString());
        }
    }
}
