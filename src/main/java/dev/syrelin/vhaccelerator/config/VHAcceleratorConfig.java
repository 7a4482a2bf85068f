/*
 * Defines the common Forge config spec from the setting catalog in a static initializer and
 * answers feature queries from it. Every feature check goes through the master switch, which
 * Compare Mode overrides. Compare Mode and debug diagnostics come from bootstrap flags rather than
 * from this spec.
 */
package dev.syrelin.vhaccelerator.config;

import dev.syrelin.vhaccelerator.bootstrap.BootstrapCompareMode;
import dev.syrelin.vhaccelerator.bootstrap.BootstrapDebugDiagnostics;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * The common config: one boolean per ServerSettingCatalog entry, at the entry's path. It must name
 * no client type, because the dedicated-server compatibility audit walks it.
 */
public final class VHAcceleratorConfig {
    public static final Common COMMON;
    public static final ForgeConfigSpec COMMON_SPEC;

    static {
        // Common must define its values on the builder before build is called, or the built spec
        // would lack them.
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        COMMON = new Common(builder);
        COMMON_SPEC = builder.build();
    }

    private VHAcceleratorConfig() {
    }

    public static final class Common {
        /**
         * Keyed by the catalog's dotted keys, in catalog order; feature and the master switch look
         * their values up here.
         */
        private final Map<String, ForgeConfigSpec.BooleanValue> values = new LinkedHashMap<>();
        public final ForgeConfigSpec.BooleanValue compactWorldZonesMemberships;
        public final ForgeConfigSpec.BooleanValue indexCraftTweakerRecipeRemovals;

        Common(ForgeConfigSpec.Builder builder) {
            // Every setting defaults to on except the diagnostics, which match the bootstrap
            // fallbacks (timers, startupJfr, compareMode and debug all start off).
            for (ServerSettingCatalog.Entry entry : ServerSettingCatalog.all()) {
                // The default depends only on the first path segment, so any entry under
                // diagnostics starts false and every other entry starts true.
                values.put(entry.key(), builder.define(entry.key(), !entry.path().get(0).equals("diagnostics")));
            }
            // If the catalog lacks one of these keys, get returns null and the field is left null.
            compactWorldZonesMemberships = values.get("compatibility.compactWorldZonesMemberships");
            indexCraftTweakerRecipeRemovals = values.get("optimizations.indexCraftTweakerRecipeRemovals");
        }
    }

    /** The common master switch, off whenever Compare Mode is on. */
    public static boolean commonOptimizationsEnabled() {
        // Compare Mode is checked first, so the stored master value is not read while Compare Mode
        // is on.
        return !compareModeEnabled() && COMMON.values.get("optimizations.enableCommonOptimizations").get();
    }

    /** Read through the bootstrap flag, which saves keep current and which works before Forge loads the config. */
    public static boolean compareModeEnabled() {
        return BootstrapCompareMode.enabled();
    }

    public static boolean debugDiagnosticsEnabled() {
        return BootstrapDebugDiagnostics.enabled();
    }

    public static boolean fixModMemoryLeaksEnabled() {
        return feature("compatibility.fixModMemoryLeaks");
    }

    public static boolean fixVaultChallengeControllerNpeEnabled() {
        return feature("compatibility.fixVaultChallengeControllerNpe");
    }

    public static boolean fixVaultChallengeUnloadHangEnabled() {
        return feature("compatibility.fixVaultChallengeUnloadHang");
    }

    public static boolean optimizeVaultLootCdfEnabled() {
        return feature("compatibility.optimizeVaultLootCdf");
    }

    public static boolean lazyCompactVaultLootCdfEnabled() {
        return feature("compatibility.lazyCompactVaultLootCdf");
    }

    public static boolean releaseMixinClassTreesEnabled() {
        return feature("optimizations.releaseMixinClassTrees");
    }

    public static boolean buildingGadgetsTemplateCompactionEnabled() {
        return feature("compatibility.compactBuildingGadgetsTemplates");
    }

    /** Compare Mode turns every feature off; otherwise the master and the feature's own key must be on. */
    private static boolean feature(String key) {
        // With Compare Mode off, the master on and compatibility.fixModMemoryLeaks off,
        // fixModMemoryLeaksEnabled returns false.
        return commonOptimizationsEnabled() && COMMON.values.get(key).get();
    }
}
