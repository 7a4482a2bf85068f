package dev.syrelin.vhaccelerator.mixinmemory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.syrelin.vhaccelerator.TestLaunch;
import java.util.List;
import java.util.Set;
import net.minecraft.world.entity.Mob;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.MixinEnvironment;

class MixinTreeReleaseTest {
    static List<String> log;

    @BeforeAll
    static void boot() throws Exception {
        log = TestLaunch.captureLog();
        TestLaunch.server("");
    }

    @Test
    void theStartSweepLogsWhyItKeepsTheTrees() {
        assertTrue(log.contains("Mixin class-tree release skipped, original behaviour kept: Mixin has no class tracker"), log::toString);
    }

    @Test
    void aSweepReleasesTreesOfLoadedTargetsOnceAndKeepsThemReadable() {
        Object transformer = MixinEnvironment.getCurrentEnvironment().getActiveTransformer();
        assertEquals("Mixin version is 0.8.4, not the reviewed 0.8.5", MixinTreeAccess.open("0.8.4", false, transformer).failure());
        assertEquals("Mixin hot-swap is enabled", MixinTreeAccess.open("0.8.5", true, transformer).failure());
        MixinTreeAccess access = MixinTreeAccess.open("0.8.5", false, transformer).access();
        Set<String> loaded = Set.of(Mob.class.getName());

        MixinTreeReleaser.Statistics first = MixinTreeReleaser.sweep(access, loaded::contains);
        assertEquals(1, first.released());
        assertTrue(first.keptPseudoOrUntargeted() > 0 && first.keptUnloadedTargets() > 0);
        assertEquals(first.mixins(), first.released() + first.alreadyReleased() + first.keptUnloadedTargets()
                + first.keptPseudoOrUntargeted() + first.keptNoState() + first.keptUnstable() + first.failed());
        MixinTreeReleaser.Statistics second = MixinTreeReleaser.sweep(access, loaded::contains);
        assertEquals(0, second.released());
        assertEquals(1, second.alreadyReleased());

        Object mobMixin = access.mixins().stream().filter(mixin -> access.tree(mixin) instanceof ReleasedMixinTree).findFirst().orElseThrow();
        ClassNode replayed = new ClassNode();
        access.tree(mobMixin).accept(replayed);
        assertTrue(replayed.methods.stream().anyMatch(method -> method.name.equals("vha$clearDeadTarget")));
    }

    @Test
    void theLateSweepFiresOnceAfterItsEndTicks() {
        LateSweepSchedule schedule = new LateSweepSchedule(2);
        assertFalse(schedule.tick(true));
        schedule.arm();
        assertFalse(schedule.tick(false) || schedule.tick(true));
        assertTrue(schedule.tick(true));
        assertFalse(schedule.tick(true));
    }
}
