package dev.syrelin.vhaccelerator.bootstrap;

import com.electronwill.nightconfig.core.UnmodifiableConfig;

/**
 * Reads the client TOML directly, before Forge's config system is up (mixin plugin time on the
 * physical client). Like the common file, it is parsed once per launch.
 */
public final class BootstrapClientConfig {
    private static volatile UnmodifiableConfig values;

    private BootstrapClientConfig() {
    }

    /** The value at section.key, or fallback when the file, the key or a boolean there is missing. */
    public static boolean bool(String section, String key, boolean fallback) {
        UnmodifiableConfig current = values;
        if (current == null) {
            values = current = BootstrapCommonConfig.read("vhaccelerator-client.toml");
        }
        return BootstrapCommonConfig.bool(current, section, key, fallback);
    }
}
