/*
 * Process-wide compareMode flag, read from the common TOML when the class first loads (false if
 * unset) and replaced afterwards only by set; volatile so other threads see updates.
 */
package dev.syrelin.vhaccelerator.bootstrap;

/**
 * diagnostics.compareMode, readable before Forge's config is loaded. It starts from the common TOML
 * and follows later saves through set.
 */
public final class BootstrapCompareMode {
    private static volatile boolean enabled = BootstrapCommonConfig.bool("diagnostics", "compareMode", false);

    private BootstrapCompareMode() {
    }

    public static boolean enabled() {
        return enabled;
    }

    public static void set(boolean value) {
        enabled = value;
    }
}
