/*
 * Limits diagnostic logging to a few first-use events.
 */
package dev.syrelin.vhaccelerator.client.compat.vaulthunters;

import dev.syrelin.vhaccelerator.config.VHAcceleratorConfig;

import java.util.concurrent.atomic.AtomicInteger;

/** First-use diagnostics for the Vault Hunters loot CDF. */
public final class VaultLootCdfDiagnostics {
    private static final AtomicInteger FIRST_USE_LOGS = new AtomicInteger();

    private VaultLootCdfDiagnostics() {
    }

    /**
     * While debug diagnostics are on, only the first eight calls return true. The counter advances
     * only when enabled, because && short-circuits.
     */
    public static boolean shouldLogFirstUse() {
        return VHAcceleratorConfig.debugDiagnosticsEnabled()
                && FIRST_USE_LOGS.getAndIncrement() < 8;
    }
}
