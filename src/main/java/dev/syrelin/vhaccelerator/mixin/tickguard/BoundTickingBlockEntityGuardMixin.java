/*
 * Replaces the ticker call inside a chunk's bound block-entity ticking wrapper with a call through
 * TickCrashGuardSupport, and keeps on the wrapper whether that guard put the binding in
 * quarantine. Once quarantined, every later tick of the binding is only counted as skipped, and
 * the ticker is not called again.
 */
package dev.syrelin.vhaccelerator.mixin.tickguard;

import dev.syrelin.vhaccelerator.bugfix.TickCrashGuardSupport;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** Guards the ticker call of a chunk's bound block-entity ticker and keeps its quarantine. */
@Mixin(targets = "net.minecraft.world.level.chunk.LevelChunk$BoundTickingBlockEntity")
public abstract class BoundTickingBlockEntityGuardMixin {

    /**
     * Lives as long as this binding: a replaced block entity or a reloaded chunk gets a new binding
     * and ticks again.
     */
    @Unique private boolean vha$tickQuarantined;

    @Redirect(method = "tick",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/block/entity/BlockEntityTicker;tick(Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/level/block/entity/BlockEntity;)V"))
    private <T extends BlockEntity> void vha$guardedBlockEntityTick(BlockEntityTicker<T> ticker, Level level,
                                                                     BlockPos pos, BlockState state, T blockEntity) {
        // Checked before any work, so a quarantined binding never reaches the ticker; the skip is
        // still counted.
        if (this.vha$tickQuarantined) {
            TickCrashGuardSupport.recordSkippedTick();
            return;
        }
        // The guard's return value becomes the quarantine state: false leaves the binding ticking,
        // and true stops it for the rest of the binding's life.
        this.vha$tickQuarantined = TickCrashGuardSupport.runGuardedBlockEntityTick(ticker, level, pos, state, blockEntity);
    }
}
