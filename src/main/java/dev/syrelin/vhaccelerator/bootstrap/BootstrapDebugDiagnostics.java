/*
 * Process-wide debug flag, read from the common TOML when the class first loads (false if unset)
 * and replaced afterwards only by set; volatile so other threads see updates.
 */
package dev.syrelin.vhaccelerator.bootstrap;

/**
 * diagnostics.debug, readable before Forge's config is loaded. It starts from the common TOML and
 * follows later saves through set.
 */
public final class BootstrapDebugDiagnostics {
    private static volatile boolean enabled = BootstrapCommonConfig.bool("diagnostics", "debug", false);

    private BootstrapDebugDiagnostics() {
    }

    public static boolean enabled() {
        return enabled;
    }

    public static void set(boolean value) {
        enabled = value;
    }
}
