/*
 * During doFill, each unlocked block write into a section that implements DirectWriteSection goes
 * down the direct path. At the return of doFill, the chunk's sections are walked once. Each
 * section with a positive consumed write count gets m_63018_ called on it, and the section and
 * write totals go to StructureAndChunkGenMetrics. The walk depends on the counts the redirect left
 * behind, and the RETURN point places it after every write of the fill.
 */
package dev.syrelin.vhaccelerator.mixin.structgen;

import dev.syrelin.vhaccelerator.worldgen.DirectWriteSection;
import dev.syrelin.vhaccelerator.worldgen.StructureAndChunkGenMetrics;

import net.minecraft.world.level.StructureFeatureManager;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.blending.Blender;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Intercepts {@code NoiseBasedChunkGenerator.doFill}'s per-block set to take the {@link DirectWriteSection} fast path, running the one deferred block-count recalc per touched section at the method's return. */
@Mixin(NoiseBasedChunkGenerator.class)
public abstract class NoiseChunkFillDirectWriteMixin {

    @Redirect(
        method = "doFill",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/level/chunk/LevelChunkSection;setBlockState(IIILnet/minecraft/world/level/block/state/BlockState;Z)Lnet/minecraft/world/level/block/state/BlockState;"
        )
    )
    private BlockState vha$directWriteBlockState(LevelChunkSection section, int localX, int localY, int localZ, BlockState state, boolean useLocks) {
        // Only lock-free writes take the direct path; the written state is returned in place of the previous one.
        if (!useLocks && section instanceof DirectWriteSection direct) {
            direct.vha$directSetBlockState(localX, localY, localZ, state);
            return state;
        }

        // Locked writes, and sections without the interface, take the unmodified call.
        return section.m_62991_(localX, localY, localZ, state, useLocks);
    }

    @Inject(
        method = "doFill",
        at = @At("RETURN")
    )
    private void vha$recalcModifiedSectionCounts(Blender blender,
                                                 StructureFeatureManager structureFeatureManager,
                                                 ChunkAccess chunk,
                                                 int minCellY,
                                                 int cellCountY,
                                                 CallbackInfoReturnable<ChunkAccess> cir) {
        int  sections = 0;
        long writes   = 0L;
        // Every section of the chunk is visited, because only the consumed counts show which ones
        // this fill touched.
        for (LevelChunkSection section : chunk.m_7103_()) {
            if (section instanceof DirectWriteSection direct) {
                // Consuming resets the count, so the same writes are never handled twice.
                long n = direct.vha$consumeDirectWriteCount();
                if (n > 0) {
                    // One call per touched section rather than per write: 300 writes into one
                    // section lead to a single call and add 300 to writes.
                    section.m_63018_();
                    sections++;
                    writes += n;
                }
            }
        }
        // Fills that wrote nothing through the direct path leave the metrics untouched.
        if (sections > 0) {
            StructureAndChunkGenMetrics.recordDirectChunkFill(sections, writes);
        }
    }

}
