/*
 * Points BootstrapCommonConfig's package-private read and lookup helpers at
 * vhaccelerator-client.toml, bypassing the common file's cached values field.
 */
package dev.syrelin.vhaccelerator.bootstrap;

/**
 * Reads the client TOML directly, before Forge's config system is up (mixin plugin time on the
 * physical client). Each call parses the file, so callers read a value once per launch.
 */
public final class BootstrapClientConfig {
    private BootstrapClientConfig() {
    }

    /** The value at section.key, or fallback when the file, the key or a boolean there is missing. */
    public static boolean bool(String section, String key, boolean fallback) {
        return BootstrapCommonConfig.bool(BootstrapCommonConfig.read("vhaccelerator-client.toml"), section, key, fallback);
    }
}
