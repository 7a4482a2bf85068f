/*
 * Releases Mixin class trees on a dedicated server when the config allows it, sweeping once at
 * server start and once more after a fixed delay. Each sweep opens MixinTreeAccess for the current
 * Mixin environment and uses the class tracker's isClassLoaded as the loaded-target test. It
 * passes both to MixinTreeReleaser.sweep and logs the returned statistics.
 */
package dev.syrelin.vhaccelerator.mixinmemory;

import dev.syrelin.vhaccelerator.config.VHAcceleratorConfig;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.slf4j.Logger;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.MixinService;

public final class MixinTreeReleaseHook {

    /**
     * 5 minutes × 60 seconds × 20 ticks per second = 6000 server ticks.
     */
    static final int LATE_SWEEP_TICKS = 5 * 60 * 20;

    /**
     * Static and shared by both entry points: serverStarted arms it and serverTick counts it down.
     */
    private static final LateSweepSchedule SCHEDULE = new LateSweepSchedule(LATE_SWEEP_TICKS);

    private MixinTreeReleaseHook() {
    }

    public static void serverStarted(Logger logger) {
        if (FMLEnvironment.dist != Dist.DEDICATED_SERVER
                || !VHAcceleratorConfig.releaseMixinClassTreesEnabled()) {
            return;
        }
        if (sweep(logger, "after server start")) {
            SCHEDULE.arm();
        }
    }

    /**
     * Runs one more sweep five minutes after server start, once the first sweep succeeded.
     */
    public static void serverTick(TickEvent.ServerTickEvent event, Logger logger) {
        // Only END-phase events count, so the delay is 6000 full ticks and not 3000 pairs of START
        // and END events. The later sweep's result is ignored, so the schedule is not re-armed and
        // fires once.
        if (SCHEDULE.tick(event.phase == TickEvent.Phase.END)) {
            sweep(logger, "5 minutes after server start");
        }
    }

    /**
     * Returns true only when a sweep runs to completion; any Throwable, including errors, is
     * logged and turned into false.
     */
    private static boolean sweep(Logger logger, String time) {
        try {
            MixinEnvironment environment = MixinEnvironment.getCurrentEnvironment();
            MixinTreeAccess.Result result = MixinTreeAccess.open(
                    environment.getVersion(),
                    environment.getOption(MixinEnvironment.Option.HOT_SWAP),
                    environment.getActiveTransformer()
            );
            if (result.access() == null) {
                logger.warn("Mixin class-tree release skipped, original behaviour kept: {}", result.failure());
                return false;
            }
            IClassTracker tracker = MixinService.getService().getClassTracker();
            if (tracker == null) {
                logger.warn("Mixin class-tree release skipped, original behaviour kept: Mixin has no class tracker");
                return false;
            }
            // tracker::isClassLoaded decides whether a mixin's targets are loaded, and the log
            // counts mixins kept for unloaded targets separately.
            MixinTreeReleaser.Statistics sweep = MixinTreeReleaser.sweep(result.access(), tracker::isClassLoaded);
            // Byte counts use integer division by 1024, so values below 1 KiB are logged as 0.
            logger.info(
                    "Mixin class-tree release ({}): {} of {} mixins released ({} KiB of class files kept as {} KiB), {} already released, {} kept for unloaded targets, {} kept as pseudo or untargeted, {} without state, {} not byte-stable, {} failed, {} ms",
                    time,
                    sweep.released(),
                    sweep.mixins(),
                    sweep.classBytes() / 1024L,
                    sweep.storedBytes() / 1024L,
                    sweep.alreadyReleased(),
                    sweep.keptUnloadedTargets(),
                    sweep.keptPseudoOrUntargeted(),
                    sweep.keptNoState(),
                    sweep.keptUnstable(),
                    sweep.failed(),
                    sweep.millis()
            );
            return true;
        } catch (Throwable failure) {
            logger.warn("Mixin class-tree release failed, original behaviour kept: {}", failure.toString());
            return false;
        }
    }
}
