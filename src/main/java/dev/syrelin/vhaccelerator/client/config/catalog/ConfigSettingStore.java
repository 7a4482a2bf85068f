/*
 * Bridges catalog settings and the client ForgeConfigSpec, using each setting's path as the key
 * into the spec's value and spec trees. currentValues snapshots all settings in catalog order.
 * apply sets a batch of new values, saves once and reports which changes need a restart. Both rely
 * on CLIENT_SPEC having been built by VHAcceleratorClientConfig's static initializer.
 */
package dev.syrelin.vhaccelerator.client.config.catalog;

import dev.syrelin.vhaccelerator.client.VHAcceleratorClientConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraftforge.common.ForgeConfigSpec;

/** Reads and writes the catalog's settings in the client TOML through the client spec. */
public final class ConfigSettingStore {
    private ConfigSettingStore() {
    }

    public static Object defaultValue(ConfigSettingCatalog.Setting setting) {
        // The spec tree holds the declared default, which is true for every catalog setting.
        ForgeConfigSpec.ValueSpec spec = VHAcceleratorClientConfig.CLIENT_SPEC.getSpec().get(setting.path());
        return spec.getDefault();
    }

    /** Current values in catalog order. */
    public static Map<ConfigSettingCatalog.Setting, Object> currentValues() {
        Map<ConfigSettingCatalog.Setting, Object> values = new LinkedHashMap<>();
        for (ConfigSettingCatalog.Setting setting : ConfigSettingCatalog.all()) {
            values.put(setting, value(setting).get());
        }
        return values;
    }

    /**
     * Sets every change, then saves the file once, even when nothing changed. Returns the settings
     * whose value changed and that only take effect after a restart.
     */
    public static List<ConfigSettingCatalog.Setting> apply(Map<ConfigSettingCatalog.Setting, Object> changes) {
        List<ConfigSettingCatalog.Setting> restart = new ArrayList<>();
        for (Map.Entry<ConfigSettingCatalog.Setting, Object> change : changes.entrySet()) {
            ForgeConfigSpec.ConfigValue<Object> value = value(change.getKey());
            // Compared before set, while the old value is still readable: fastIpPing going from
            // true to false is listed, true to true is not, and suppressXaeroUpdateScreen never
            // is.
            if (change.getKey().restartRequired() && !change.getValue().equals(value.get())) {
                restart.add(change.getKey());
            }
            value.set(change.getValue());
        }
        VHAcceleratorClientConfig.CLIENT_SPEC.save();
        return restart;
    }

    private static ForgeConfigSpec.ConfigValue<Object> value(ConfigSettingCatalog.Setting setting) {
        return VHAcceleratorClientConfig.CLIENT_SPEC.getValues().get(setting.path());
    }
}
