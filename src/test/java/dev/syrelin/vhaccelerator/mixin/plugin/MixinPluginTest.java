/*
 * Launches a plain server and checks how compat mixin groups are found and checked. The startup
 * snapshot must hold exactly the compat packages named in the mixin config. The preflight must
 * find nothing wrong with a real kubejs mixin, and it must name each mismatch once its target
 * class node is altered. The static helpers applied and groups are shared with the settings test
 * in this package.
 */
package dev.syrelin.vhaccelerator.mixin.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.syrelin.vhaccelerator.TestLaunch;
import dev.syrelin.vhaccelerator.compat.CompatMixinGroups;
import dev.syrelin.vhaccelerator.compat.MixinTargetPreflight;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.transformer.ClassInfo;
import org.spongepowered.asm.service.MixinService;

class MixinPluginTest {
    @BeforeAll
    static void boot() throws Exception {
        TestLaunch.server("");
    }

    /**
     * Reports whether any mixin whose class name contains mixinPackage was applied to target.
     * Class.forName runs first so the target is loaded and woven before Mixin's ClassInfo is
     * asked.
     */
    static boolean applied(String target, String mixinPackage) throws Exception {
        Class.forName(target);
        return ClassInfo.forName(target).getAppliedMixins().stream().anyMatch(m -> m.getClassName().contains(mixinPackage));
    }

    /**
     * Indexes the snapshot by each entry's group name. Collectors.toMap throws on a duplicate key,
     * so a group listed twice fails here.
     */
    static Map<String, Map<String, Object>> groups() {
        return CompatMixinGroups.startupSnapshot().stream().collect(Collectors.toMap(g -> (String) g.get("group"), g -> g));
    }

    @Test
    void theStartupSnapshotListsEveryConfiguredGroup() {
        // Each configured compat mixin is cut at its last dot to its package, and the set of those
        // packages must equal the snapshot's groups. For example,
        // ...compat.kubejs.RecipeEventJSRemoveIndexMixin counts toward ...compat.kubejs.
        assertEquals(CompatMixinGroups.readConfiguredMixins(getClass().getClassLoader(), "vhaccelerator.mixins.json").stream()
                .filter(m -> m.contains(".mixin.compat.")).map(m -> m.substring(0, m.lastIndexOf('.')))
                .collect(Collectors.toSet()), groups().keySet());
    }

    @Test
    void thePreflightNamesABadShadowAndAMissingInjectionTarget() throws Exception {
        MixinTargetPreflight.ClassLookup lookup = name -> MixinService.getService().getBytecodeProvider().getClassNode(name, false);
        String target = "dev/latvian/mods/kubejs/recipe/RecipeEventJS";
        ClassNode mixin = lookup.find("dev/syrelin/vhaccelerator/mixin/compat/kubejs/RecipeEventJSRemoveIndexMixin");
        // Against the unchanged target the mixin has no problems, so the two found below come only
        // from the edits.
        assertEquals(List.of(), MixinTargetPreflight.problems(mixin, target, lookup));
        ClassNode changed = lookup.find(target);
        // Retyping originalRecipes to Set breaks the shadow, and removing forEachRecipe leaves the
        // injection without its method.
        changed.fields.stream().filter(f -> f.name.equals("originalRecipes")).forEach(f -> f.desc = "Ljava/util/Set;");
        changed.methods.removeIf(m -> m.name.equals("forEachRecipe"));
        // This lookup returns the altered node only for the target name. The problems come shadow
        // first, then injection, and the shadow line carries the List descriptor the mixin
        // expects.
        assertEquals(List.of("shadow field missing: " + target + ".originalRecipes:Ljava/util/List;",
                "injection target method missing: " + target + ".forEachRecipe"),
                MixinTargetPreflight.problems(mixin, target, name -> name.equals(target) ? changed : lookup.find(name)));
    }
}
