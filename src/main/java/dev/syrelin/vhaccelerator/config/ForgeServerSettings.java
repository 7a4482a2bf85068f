/*
 * Builds the Forge-backed store that ServerSettingsService.Store asks for. The constructor walks
 * ServerSettingCatalog and looks up each entry's spec and live value in
 * VHAcceleratorConfig.COMMON_SPEC by its path. From these it keeps two maps keyed by the dotted
 * key: one of definitions and one of live values. The get, set and save calls then go straight to
 * those Forge values, and afterSave pushes the two diagnostics toggles into their bootstrap
 * holders.
 */
package dev.syrelin.vhaccelerator.config;

import dev.syrelin.vhaccelerator.VHAccelerator;
import dev.syrelin.vhaccelerator.bootstrap.BootstrapCompareMode;
import dev.syrelin.vhaccelerator.bootstrap.BootstrapDebugDiagnostics;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraftforge.common.ForgeConfigSpec;

public final class ForgeServerSettings implements ServerSettingsService.Store {
    /**
     * Keyed by the dotted catalog key, for example "diagnostics.debug". An unknown key in get or
     * set finds null here and throws a NullPointerException.
     */
    private final Map<String, ForgeConfigSpec.ConfigValue<Object>> values = new LinkedHashMap<>();
    private final Map<String, ServerSettingsService.Definition> definitions;

    public ForgeServerSettings() {
        Map<String, ServerSettingsService.Definition> result = new LinkedHashMap<>();
        for (ServerSettingCatalog.Entry entry : ServerSettingCatalog.all()) {
            ForgeConfigSpec.ValueSpec spec = VHAcceleratorConfig.COMMON_SPEC.getSpec().get(entry.path());
            ForgeConfigSpec.ConfigValue<Object> value = VHAcceleratorConfig.COMMON_SPEC.getValues().get(entry.path());
            // Every catalog entry must exist in COMMON_SPEC, so a path that is in the catalog but
            // not in the spec fails construction rather than leaving a gap.
            if (spec == null || value == null) throw new IllegalStateException("Missing server setting " + entry.key());
            ForgeConfigSpec.Range<? extends Comparable<?>> range = spec.getRange();
            // Bounds are kept only when the spec's range ends are Numbers. A setting with no
            // range, such as a boolean toggle, gets null for both min and max.
            Number min = range != null && range.getMin() instanceof Number minimum ? minimum : null;
            Number max = range != null && range.getMax() instanceof Number maximum ? maximum : null;
            result.put(entry.key(), new ServerSettingsService.Definition(
                    spec.getDefault(), min, max, entry.restartRequired(), spec::test));
            values.put(entry.key(), value);
        }
        this.definitions = Collections.unmodifiableMap(result);
    }

    @Override public boolean loaded() { return VHAcceleratorConfig.COMMON_SPEC.isLoaded(); }
    @Override public Map<String, ServerSettingsService.Definition> definitions() { return definitions; }
    @Override public Object get(String key) { return values.get(key).get(); }
    @Override public void set(String key, Object value) { values.get(key).set(value); }
    @Override public void save() { VHAcceleratorConfig.COMMON_SPEC.save(); }

    @Override public void afterSave(String key, Object value) {
        // The key strings match the catalog keys of the compareMode and debug entries. The cast
        // throws ClassCastException if a non-Boolean value arrives for either key.
        if (key.equals("diagnostics.compareMode")) BootstrapCompareMode.set((Boolean) value);
        if (key.equals("diagnostics.debug")) BootstrapDebugDiagnostics.set((Boolean) value);
    }

    @Override public void audit(String player, String key, Object before, Object after) {
        VHAccelerator.LOGGER.info("Server settings: {} changed {} from {} to {}", player, key, before, after);
    }

    @Override public void failed(RuntimeException failure) {
        VHAccelerator.LOGGER.warn("Could not save server settings; restored previous values in memory", failure);
    }
}
