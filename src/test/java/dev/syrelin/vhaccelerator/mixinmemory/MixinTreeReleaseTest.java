/*
 * Checks the release of mixin class trees. A sweep over Mixin's active transformer swaps a mixin's
 * tree for a ReleasedMixinTree once its targets are loaded, and it counts every mixin in exactly
 * one outcome. A released tree must still replay into a ClassNode. The log is captured before the
 * launch so the after-start sweep's line can be matched. LateSweepSchedule is tested on its own.
 */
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
    /**
     * Shared by the tests and filled from the moment of capture.
     */
    static List<String> log;

    @BeforeAll
    static void boot() throws Exception {
        // Capture must start before the launch, or the start sweep logs its line before anything
        // listens.
        log = TestLaunch.captureLog();
        TestLaunch.server("");
    }

    @Test
    void theStartSweepReleasesTheTreesOfLoadedTargets() throws Exception {
        // Mixin's class tracker knows the targets the launch has loaded, so some trees are released and the server ticks on.
        TestLaunch.ticks(2);
        // The pattern requires a released count of at least 1, with no leading zero, out of any
        // total. The captured log is the failure message.
        assertTrue(log.stream().anyMatch(line -> line.matches("Mixin class-tree release \\(after server start\\): [1-9]\\d* of \\d+ mixins released .*")),
                log::toString);
    }

    @Test
    void aSweepReleasesTreesOfLoadedTargetsOnceAndKeepsThemReadable() {
        Object transformer = MixinEnvironment.getCurrentEnvironment().getActiveTransformer();
        // open refuses any Mixin version but 0.8.5 and refuses hot-swap, returning the reason as
        // failure text. Only version 0.8.5 with hot-swap off yields an access.
        assertEquals("Mixin version is 0.8.4, not the reviewed 0.8.5", MixinTreeAccess.open("0.8.4", false, transformer).failure());
        assertEquals("Mixin hot-swap is enabled", MixinTreeAccess.open("0.8.5", true, transformer).failure());
        MixinTreeAccess access = MixinTreeAccess.open("0.8.5", false, transformer).access();
        Set<String> loaded = Set.of(Mob.class.getName());

        // Only Mob counts as loaded, so exactly one mixin is released. The rest are kept for
        // unloaded targets or for having no target.
        MixinTreeReleaser.Statistics first = MixinTreeReleaser.sweep(access, loaded::contains);
        assertEquals(1, first.released());
        assertTrue(first.keptPseudoOrUntargeted() > 0 && first.keptUnloadedTargets() > 0);
        // Each mixin falls in exactly one bucket, so the seven counts add up to the total.
        assertEquals(first.mixins(), first.released() + first.alreadyReleased() + first.keptUnloadedTargets()
                + first.keptPseudoOrUntargeted() + first.keptNoState() + first.keptUnstable() + first.failed());
        // A repeat sweep releases nothing, and the Mob mixin moves into alreadyReleased, one more
        // than before.
        MixinTreeReleaser.Statistics second = MixinTreeReleaser.sweep(access, loaded::contains);
        assertEquals(0, second.released());
        assertEquals(first.alreadyReleased() + 1, second.alreadyReleased());

        // The mixin targeting Mob now holds the released form, yet accept still replays its
        // members, vha$clearDeadTarget among them.
        Object mobMixin = access.mixins().stream().filter(mixin -> access.targets(mixin).contains(Mob.class.getName())).findFirst().orElseThrow();
        assertTrue(access.tree(mobMixin) instanceof ReleasedMixinTree);
        ClassNode replayed = new ClassNode();
        access.tree(mobMixin).accept(replayed);
        assertTrue(replayed.methods.stream().anyMatch(method -> method.name.equals("vha$clearDeadTarget")));
    }

    @Test
    void theLateSweepFiresOnceAfterItsEndTicks() {
        // With an end of two ticks, nothing fires before arm. After arm, the tick(false) and the
        // first tick(true) both return false, and the || evaluates both. The second true tick
        // fires, and a further one does not.
        LateSweepSchedule schedule = new LateSweepSchedule(2);
        assertFalse(schedule.tick(true));
        schedule.arm();
        assertFalse(schedule.tick(false) || schedule.tick(true));
        assertTrue(schedule.tick(true));
        assertFalse(schedule.tick(true));
    }
}
