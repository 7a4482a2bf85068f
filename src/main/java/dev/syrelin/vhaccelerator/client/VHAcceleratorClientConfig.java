/*
 * Builds the client ForgeConfigSpec in the static initializer, defining one entry per catalog
 * setting, and exposes the handles by name through Values. launchValue pins the first value read
 * from each handle in LAUNCH, so a setting stays constant for the whole launch. The fallback
 * overload puts off that pinning until the spec is loaded.
 */
package dev.syrelin.vhaccelerator.client;

import dev.syrelin.vhaccelerator.client.config.catalog.ConfigSettingCatalog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraftforge.common.ForgeConfigSpec;

/** The client config: one boolean per ConfigSettingCatalog entry, all on by default. */
public final class VHAcceleratorClientConfig {
    public static final Values VALUES;
    public static final ForgeConfigSpec CLIENT_SPEC;
    /** First value read per setting; later edits of the file wait for the next launch. */
    private static final Map<ForgeConfigSpec.BooleanValue, Boolean> LAUNCH = new ConcurrentHashMap<>();

    static {
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        // Values defines the entries on the builder, so it has to run before build.
        VALUES = new Values(builder);
        CLIENT_SPEC = builder.build();
    }

    private VHAcceleratorClientConfig() {
    }

    public static final class Values {
        public final ForgeConfigSpec.BooleanValue enableClientOptimizations;
        public final ForgeConfigSpec.BooleanValue fastIpPing;
        public final ForgeConfigSpec.BooleanValue promoteCachedTopLevelModels;
        public final ForgeConfigSpec.BooleanValue indexVaultSmeltingJeiRecipes;
        public final ForgeConfigSpec.BooleanValue suppressXaeroUpdateScreen;

        Values(ForgeConfigSpec.Builder builder) {
            Map<String, ForgeConfigSpec.BooleanValue> byId = new HashMap<>();
            for (ConfigSettingCatalog.Setting setting : ConfigSettingCatalog.all()) {
                // Every entry defaults to true; the dotted path, such as optimizations.fastIpPing,
                // places it under its TOML section.
                byId.put(setting.id(), builder.define(String.join(".", setting.path()), true));
            }
            enableClientOptimizations = byId.get("enableClientOptimizations");
            fastIpPing = byId.get("fastIpPing");
            promoteCachedTopLevelModels = byId.get("promoteCachedTopLevelModels");
            indexVaultSmeltingJeiRecipes = byId.get("indexVaultSmeltingJeiRecipes");
            suppressXaeroUpdateScreen = byId.get("suppressXaeroUpdateScreen");
        }
    }

    /** The client master switch, fixed for this launch; on until the client config is loaded. */
    public static boolean optimizationsEnabled() {
        return launchValue(VALUES.enableClientOptimizations, true);
    }

    public static boolean launchValue(ForgeConfigSpec.BooleanValue value) {
        // computeIfAbsent reads the handle only on the first call for it; later calls return that
        // stored value even after the file changes.
        return LAUNCH.computeIfAbsent(value, ForgeConfigSpec.BooleanValue::get);
    }

    /** Gives fallback, without fixing anything, while the client config is not loaded yet. */
    public static boolean launchValue(ForgeConfigSpec.BooleanValue value, boolean fallback) {
        // Nothing is stored while the spec is unloaded, so optimizationsEnabled returns true
        // before loading and the file's value from then on.
        return CLIENT_SPEC.isLoaded() ? launchValue(value) : fallback;
    }
}
