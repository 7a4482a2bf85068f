/*
 * Wraps entity and block-entity ticks so that a recoverable throwable is logged and counted
 * instead of propagating. VM errors, ThreadDeath and linkage errors are rethrown unchanged.
 * Entities implementing QuarantinedTickable are flagged after a crash and skipped on later calls,
 * while a block-entity crash is reported only through the boolean result. Static LongAdder
 * counters and the guardActive flag are shared by all threads for the session; logSummary reads
 * them and reset clears them.
 */
package dev.syrelin.vhaccelerator.bugfix;

import dev.syrelin.vhaccelerator.VHAccelerator;

import java.util.concurrent.atomic.LongAdder;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;

public final class TickCrashGuardSupport {
    /**
     * Session counters. sum() is not an atomic snapshot while other threads keep incrementing.
     */
    private static final LongAdder ENTITIES_QUARANTINED = new LongAdder();
    private static final LongAdder BLOCK_ENTITIES_QUARANTINED = new LongAdder();
    private static final LongAdder TICKS_SKIPPED = new LongAdder();

    /**
     * Set by any guarded tick and read by logSummary. It is volatile so a write from a tick thread
     * is seen by the thread that logs the summary.
     */
    private static volatile boolean guardActive = false;

    private TickCrashGuardSupport() {}

    /**
     * Records that a guarded tick has run in this session.
     */
    public static void markGuardActive() {
        // Reading before writing means the volatile field is written once per session, not on
        // every tick.
        if (!guardActive) {
            guardActive = true;
        }
    }

    /**
     * Fatal JVM-level errors, linkage errors and {@link ThreadDeath} are never
     * treated as recoverable and are always rethrown.
     */
    public static boolean isRecoverable(Throwable failure) {
        return !(failure instanceof VirtualMachineError)
                && !(failure instanceof ThreadDeath)
                && !(failure instanceof LinkageError);
    }

    /**
     * Entity tick wrapper. Players are ticked without the guard. Already
     * quarantined entities are skipped. A recoverable throwable from an entity
     * that supports quarantine marks it quarantined and is logged; the entity
     * stays in the world. Anything else is rethrown.
     */
    public static <T extends Entity> void runGuardedEntityTick(Consumer<T> ticker, T entity) {
        markGuardActive();
        // Player ticks run outside the try block, so any throwable they raise propagates unchanged
        // and no counter changes.
        if (entity instanceof Player) {
            ticker.accept(entity);
            return;
        }
        QuarantinedTickable quarantinable = entity instanceof QuarantinedTickable quarantinedTickable ? quarantinedTickable : null;
        // A quarantined entity is not ticked at all, and each skipped call adds one to
        // TICKS_SKIPPED.
        if (quarantinable != null && quarantinable.vha$isTickQuarantined()) {
            TICKS_SKIPPED.increment();
            return;
        }
        try {
            ticker.accept(entity);
        } catch (Throwable failure) {
            // A recoverable failure from an entity that does not implement QuarantinedTickable is
            // also rethrown, because there is no flag to set. rethrowUnchecked never returns, so
            // the lines below run only for quarantinable entities.
            if (!isRecoverable(failure) || quarantinable == null) {
                rethrowUnchecked(failure);
            }
            // With the flag set, the next call for this entity takes the skip branch above.
            quarantinable.vha$setTickQuarantined(true);
            ENTITIES_QUARANTINED.increment();
            // The dimension name falls back to "unknown" when f_19853_ is null.
            String dim = entity.f_19853_ != null
                    ? entity.f_19853_.m_46472_().m_135782_().toString()
                    : "unknown";
            BlockPos pos = entity.m_142538_();
            VHAccelerator.LOGGER.error(
                    "[VHA][TickGuard] Quarantined crashing entity {} (id={}) in {} at ({}, {}, {}). "
                            + "Entity remains in world without ticking so an admin can inspect or remove it.",
                    entity.m_6095_().getRegistryName(), entity.m_142049_(),
                    dim, pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), failure);
        }
    }

    /**
     * Block-entity tick wrapper. Returns {@code true} when the tick threw a
     * recoverable throwable and the block entity was quarantined, {@code false}
     * when it ticked normally. Non-recoverable throwables are rethrown.
     */
    public static <T extends BlockEntity> boolean runGuardedBlockEntityTick(
            BlockEntityTicker<T> ticker, Level level, BlockPos pos, BlockState state, T blockEntity) {
        markGuardActive();
        try {
            // On success nothing is counted and false is returned.
            ticker.m_155252_(level, pos, state, blockEntity);
            return false;
        } catch (Throwable failure) {
            if (!isRecoverable(failure)) {
                rethrowUnchecked(failure);
            }
            // No flag is set on the block entity here; the true result is the only signal. The
            // counter grows on every crashing call, so repeated crashes of one block entity are
            // counted each time.
            BLOCK_ENTITIES_QUARANTINED.increment();
            String dim = level != null ? level.m_46472_().m_135782_().toString() : "unknown";
            VHAccelerator.LOGGER.error(
                    "[VHA][TickGuard] Quarantined crashing block entity {} (block={}) in {} at ({}, {}, {}). "
                            + "Block and inventory were preserved; ticking is suspended until replaced or reloaded.",
                    blockEntity.m_58903_().getRegistryName(), state, dim,
                    pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), failure);
            return true;
        }
    }

    /**
     * Lets callers that skip a tick themselves add to the same counter used for quarantined
     * entities.
     */
    public static void recordSkippedTick() {
        TICKS_SKIPPED.increment();
    }

    public static void logSummary(String reason) {
        // Stays silent when no guarded tick ran and nothing was quarantined; a nonzero
        // skipped-tick count alone does not trigger a log.
        if (!guardActive && ENTITIES_QUARANTINED.sum() == 0 && BLOCK_ENTITIES_QUARANTINED.sum() == 0) {
            return;
        }
        VHAccelerator.LOGGER.info(
                "[VHA][TickGuard] summary ({}): active={}, entitiesQuarantined={}, blockEntitiesQuarantined={}, ticksSkipped={}",
                reason, guardActive, ENTITIES_QUARANTINED.sum(), BLOCK_ENTITIES_QUARANTINED.sum(), TICKS_SKIPPED.sum());
    }

    /**
     * Clears the three counters and the active flag one by one, so increments from running ticks
     * can land between these steps.
     */
    public static void reset() {
        ENTITIES_QUARANTINED.reset();
        BLOCK_ENTITIES_QUARANTINED.reset();
        TICKS_SKIPPED.reset();
        guardActive = false;
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> void rethrowUnchecked(Throwable t) throws E {
        throw (E) t;
    }
}
