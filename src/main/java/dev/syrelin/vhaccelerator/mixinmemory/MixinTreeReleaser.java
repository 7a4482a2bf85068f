/*
 * Walks every mixin exposed by a MixinTreeAccess and swaps its ClassNode for a compressed
 * ReleasedMixinTree when that is judged possible. sweep copies the mixin list under access.lock(),
 * then takes the lock again for each slice of BATCH entries, so every access call and tree swap
 * runs under the lock while other holders can still get in between slices. Each mixin is checked
 * in a fixed order (no tree, already released, pseudo or untargeted, unloaded target, unstable
 * round-trip) and lands in exactly one Statistics counter, with exceptions counted as failed.
 */
package dev.syrelin.vhaccelerator.mixinmemory;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.objectweb.asm.tree.ClassNode;

/** Conditionally convert eligible mixin trees from bounded batches. */
public final class MixinTreeReleaser {
    /**
     * Mixins handled per lock acquisition; 70 mixins give slices 0–32, 32–64 and 64–70, so three
     * acquisitions.
     */
    static final int BATCH = 32;

    private MixinTreeReleaser() {
    }

    /**
     * Result of one sweep; the counters from released through failed add up to mixins, classBytes
     * sums the uncompressed written class sizes of trees released in this sweep and storedBytes
     * their deflated sizes, and millis is wall time.
     */
    public record Statistics(
        int mixins,
        int released,
        int alreadyReleased,
        int keptUnloadedTargets,
        int keptPseudoOrUntargeted,
        int keptNoState,
        int keptUnstable,
        int failed,
        long classBytes,
        long storedBytes,
        long millis
    ) {
    }

    public static Statistics sweep(MixinTreeAccess access, Predicate<String> targetLoaded) {
        long started = System.nanoTime();
        List<Object> mixins;
        int released = 0;
        int alreadyReleased = 0;
        int keptUnloadedTargets = 0;
        int keptPseudoOrUntargeted = 0;
        int keptNoState = 0;
        int keptUnstable = 0;
        int failed = 0;
        long classBytes = 0;
        long storedBytes = 0;
        int index;
        synchronized (access.lock()) {
            // The copy fixes the set and order of mixins for the whole sweep, so changes to
            // access.mixins() made between slices are not seen.
            mixins = new ArrayList<>(access.mixins());
            index = 0;
        }
        while (index < mixins.size()) {
            // A view of the private copy, capped at its size so the last slice may be shorter than
            // BATCH.
            List<Object> batch = mixins.subList(index, Math.min(mixins.size(), index + BATCH));
            synchronized (access.lock()) {
                for (Object mixin : batch) {
                    try {
                        ClassNode tree = access.tree(mixin);
                        if (tree == null) {
                            keptNoState++;
                            continue;
                        }
                        if (tree instanceof ReleasedMixinTree) {
                            alreadyReleased++;
                            continue;
                        }
                        List<String> targets = access.targets(mixin);
                        // Tested before the targets are checked, so a pseudo mixin is never passed
                        // to targetLoaded.
                        if (access.pseudo(mixin) || targets.isEmpty()) {
                            keptPseudoOrUntargeted++;
                            continue;
                        }
                        if (!allLoaded(targets, targetLoaded)) {
                            keptUnloadedTargets++;
                            continue;
                        }
                        // capture returns null when the tree does not rewrite to identical bytes;
                        // such trees are left in place.
                        ReleasedMixinTree releasedTree = ReleasedMixinTree.capture(tree);
                        if (releasedTree == null) {
                            keptUnstable++;
                            continue;
                        }
                        access.setTree(mixin, releasedTree);
                        released++;
                        classBytes += releasedTree.classSize();
                        storedBytes += releasedTree.storedSize();
                    } catch (RuntimeException | LinkageError ignored) {
                        failed++;
                    }
                }
                index += BATCH;
            }
        }
        return new Statistics(mixins.size(), released, alreadyReleased, keptUnloadedTargets,
            keptPseudoOrUntargeted, keptNoState, keptUnstable, failed, classBytes, storedBytes,
            (System.nanoTime() - started) / 1_000_000L);
    }

    /**
     * Stops at the first target the predicate rejects; an empty list would give true, but sweep
     * never passes one.
     */
    private static boolean allLoaded(List<String> targets, Predicate<String> targetLoaded) {
        for (String target : targets) {
            if (!targetLoaded.test(target)) return false;
        }
        return true;
    }
}
