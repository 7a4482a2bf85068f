/*
 * Single ordered definition of the client settings; the client spec builder and the settings store
 * both iterate it. The client helper gives each setting the path [section, id], so fastIpPing
 * lives at optimizations.fastIpPing, and every setting uses CLIENT_TOML storage.
 */
package dev.syrelin.vhaccelerator.client.config.catalog;

import java.util.List;

/** Fixed, ordered list of the client settings: command id, where the value lives and its TOML path. */
public final class ConfigSettingCatalog {
    public enum Storage { CLIENT_TOML }

    /** A record, so settings compare by value when used as map keys. */
    public record Setting(String id, Storage storage, List<String> path, boolean restartRequired) {
    }

    /**
     * Settings read once per launch (VHAcceleratorClientConfig.launchValue) need a restart; the
     * Xaero switch is read on every check.
     */
    private static final List<Setting> SETTINGS = List.of(
            client("enableClientOptimizations", "optimizations", true),
            client("fastIpPing", "optimizations", true),
            client("promoteCachedTopLevelModels", "optimizations", true),
            client("indexVaultSmeltingJeiRecipes", "compatibility", true),
            client("suppressXaeroUpdateScreen", "compatibility", false));

    private ConfigSettingCatalog() {
    }

    public static List<Setting> all() {
        // The list comes from List.of, so callers cannot change it.
        return SETTINGS;
    }

    private static Setting client(String id, String section, boolean restartRequired) {
        // The id doubles as the TOML key, so renaming an id moves the setting in the file.
        return new Setting(id, Storage.CLIENT_TOML, List.of(section, id), restartRequired);
    }
}
