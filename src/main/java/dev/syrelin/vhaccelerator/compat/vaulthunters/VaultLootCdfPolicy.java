package dev.syrelin.vhaccelerator.compat.vaulthunters;

import dev.syrelin.vhaccelerator.config.VHAcceleratorConfig;

import java.util.Objects;
import java.util.function.BooleanSupplier;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;

/** Shared runtime gate for the optional VH loot-distribution acceleration. */
public final class VaultLootCdfPolicy {
    /**
     * Volatile so a registration is visible to every thread. Access is denied until a permission
     * is registered.
     */
    private static volatile BooleanSupplier clientPermission = () -> false;

    private VaultLootCdfPolicy() {
    }

    /** Supplies whether the physical client may use the acceleration. */
    public static void registerClientPermission(BooleanSupplier permission) {
        clientPermission = Objects.requireNonNull(permission);
    }

    public static boolean enabled() {
        // Both the config option and the side must allow it.
        return VHAcceleratorConfig.optimizeVaultLootCdfEnabled() && permitsSide(FMLEnvironment.dist);
    }

    /**
     * Lazy compaction applies only on a dedicated server and needs its own
     * config option.
     */
    public static boolean lazyCompactEnabled() {
        // Independent of enabled(): a client never compacts, even when permitted.
        return FMLEnvironment.dist == Dist.DEDICATED_SERVER
                && VHAcceleratorConfig.lazyCompactVaultLootCdfEnabled();
    }

    static boolean permitsSide(Dist side) {
        if (side == Dist.DEDICATED_SERVER) {
            return true;
        }

        // Sides other than these two are denied.
        if (side != Dist.CLIENT) {
            return false;
        }

        try {
            return clientPermission.getAsBoolean();
        } catch (RuntimeException | LinkageError unavailable) {
            // An unavailable permission check counts as denied.
            return false;
        }
    }
}
