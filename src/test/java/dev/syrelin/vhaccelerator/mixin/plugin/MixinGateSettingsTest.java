/*
 * Launches one test server whose common TOML turns optimizeWorldgen off and whose ae2things entry
 * maps to null, then checks both gates. The saved setting must read back false, and no worldgen
 * mixin may be woven into the climate tree. The ae2things compat group must be marked not_selected
 * by preflight, and its target class must carry none of that group's mixins.
 */
package dev.syrelin.vhaccelerator.mixin.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import dev.syrelin.vhaccelerator.TestLaunch;
import dev.syrelin.vhaccelerator.bootstrap.BootstrapCommonConfig;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MixinGateSettingsTest {
    @BeforeAll
    static void boot() throws Exception {
        Map<String, String> withoutAe2Things = new HashMap<>();
        // The null entry for ae2things is what the second test expects to see as a skipped group.
        withoutAe2Things.put("ae2things", null);
        // The common TOML as `vha server optimizeWorldgen off` saved it, read at the next launch.
        TestLaunch.server("[optimizations]\n\toptimizeWorldgen = false\n", withoutAe2Things);
    }

    @Test
    void aSavedSettingClosesItsMixinsAtTheNextLaunch() throws Exception {
        // The last argument is true, so a false result has to come from the saved file.
        assertFalse(BootstrapCommonConfig.bool("optimizations", "optimizeWorldgen", true));
        assertFalse(MixinPluginTest.applied("net.minecraft.world.level.biome.Climate$RTree", ".mixin.worldgen."));
    }

    @Test
    void aGroupWhoseModIsNotInstalledIsSkipped() throws Exception {
        // The group is looked up by its package name in the startup snapshot, and its preflight
        // entry records why it was left out.
        assertEquals("not_selected", MixinPluginTest.groups().get("dev.syrelin.vhaccelerator.mixin.compat.ae2things").get("preflight"));
        assertFalse(MixinPluginTest.applied("io.github.projectet.ae2things.util.StorageManager", ".mixin.compat.ae2things."));
    }
}
