package dev.syrelin.vhaccelerator.mixin.structgen;

import dev.syrelin.vhaccelerator.worldgen.BoxOctree;
import dev.syrelin.vhaccelerator.worldgen.StructureAndChunkGenMetrics;

import java.util.IdentityHashMap;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.apache.commons.lang3.mutable.MutableObject;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Replaces jigsaw {@code Placer}'s free-space shape checks with a {@link BoxOctree} fast path. Each free-space shape the placer works with gets an octree keyed by identity; the overlap test then asks the octree instead of running a shape join, and placing a piece records its box in the octree instead of carving it out of the shape. Shapes without an octree keep vanilla's shape operations. */
@Mixin(targets = "net.minecraft.world.level.levelgen.structure.pools.JigsawPlacement$Placer")
public abstract class JigsawBoxOctreeMixin {

    /**
     * Keyed by identity, because distinct shape instances are separate free spaces even when equal
     * in content. The map belongs to one Placer.
     */
    @Unique
    private final IdentityHashMap<VoxelShape, BoxOctree> vha$octrees = new IdentityHashMap<>(4);

    /** Seeds an octree for the root free-space shape, at depth 0 only and at most once per shape: an unbounded octree for {@code Shapes.f_83036_}, otherwise one over the shape's bounds holding the start piece's box, provided those bounds strictly enclose it. */
    @Inject(
        method = "tryPlacingChildren",
        at = @At("HEAD")
    )
    private void vha$seedRootOctree(PoolElementStructurePiece start, MutableObject<VoxelShape> free, int depth, boolean useSpaceCheat, LevelHeightAccessor heightAccessor, CallbackInfo ci) {
        // Only the root call seeds here; deeper free shapes get their octrees from the
        // Shapes.create redirect below.
        if (depth != 0 || free == null) {
            return;
        }

        VoxelShape freeShape = free.getValue();
        // A shape that already has an octree keeps it, so a repeated root call does not discard
        // recorded boxes.
        if (freeShape == null || this.vha$octrees.containsKey(freeShape)) {
            return;
        }

        if (freeShape == Shapes.f_83036_) {
            this.vha$octrees.put(freeShape, BoxOctree.unbounded());
            StructureAndChunkGenMetrics.recordOctreeCreated();
            return;
        }

        // No octree is made here, so later checks on this shape go through the Shapes calls.
        if (freeShape.m_83281_()) {
            return;
        }

        AABB freeBounds     = freeShape.m_83215_();
        AABB startPieceArea = AABB.m_82321_(start.m_73547_());
        // Every face must lie strictly outside the start box; touching on any face leaves the
        // shape without an octree. Example: free x 0..32 with start x 0..16 fails because both
        // minimums are 0.
        if (freeBounds.f_82288_ >= startPieceArea.f_82288_ || freeBounds.f_82291_ <= startPieceArea.f_82291_ ||
            freeBounds.f_82289_ >= startPieceArea.f_82289_ || freeBounds.f_82292_ <= startPieceArea.f_82292_ ||
            freeBounds.f_82290_ >= startPieceArea.f_82290_ || freeBounds.f_82293_ <= startPieceArea.f_82293_) {
            return;
        }

        BoxOctree octree = new BoxOctree(freeBounds);
        // The start piece is recorded first, so the first query already treats its box as taken.
        octree.addBox(startPieceArea);
        this.vha$octrees.put(freeShape, octree);
        StructureAndChunkGenMetrics.recordOctreeCreated();
    }

    /** Seeds an octree for the inner parent-bounds shape created for a piece's children. */
    @Redirect(
        method = "tryPlacingChildren",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/phys/shapes/Shapes;create(Lnet/minecraft/world/phys/AABB;)Lnet/minecraft/world/phys/shapes/VoxelShape;",
            ordinal = 0
        )
    )
    private VoxelShape vha$seedInnerChildOctree(AABB bounds) {
        // The shape is built exactly as the redirected call would build it, so tryPlacingChildren
        // gets the same result.
        VoxelShape parentShape = Shapes.m_83064_(bounds);
        if (!parentShape.m_83281_() && parentShape != Shapes.m_83144_() && !this.vha$octrees.containsKey(parentShape)) {
            // Empty and full-block shapes are shared instances, so they are never keyed to an octree.
            this.vha$octrees.put(parentShape, new BoxOctree(bounds));
            StructureAndChunkGenMetrics.recordOctreeCreated();
        }

        return parentShape;
    }

    /** Answers the placement overlap test from the free shape's octree when it has one. */
    @Redirect(
        method = "tryPlacingChildren",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/phys/shapes/Shapes;joinIsNotEmpty(Lnet/minecraft/world/phys/shapes/VoxelShape;Lnet/minecraft/world/phys/shapes/VoxelShape;Lnet/minecraft/world/phys/shapes/BooleanOp;)Z"
        )
    )
    private boolean vha$queryOctreeIntersection(VoxelShape free, VoxelShape inner, BooleanOp op) {
        // Only BooleanOp.f_82683_ calls are answered from the octree; any other op, or a shape
        // without an octree, goes to Shapes.m_83157_.
        if (op == BooleanOp.f_82683_) {
            BoxOctree octree = this.vha$octrees.get(free);
            if (octree != null) {
                StructureAndChunkGenMetrics.recordOctreeQuery();

                // An empty candidate overlaps nothing.
                if (inner.m_83281_()) {
                    return false;
                }

                // Only the candidate's bounding box is tested, not its individual voxels.
                return octree.isOutsideOrIntersects(inner.m_83215_());
            }
        }

        return Shapes.m_83157_(free, inner, op);
    }

    /** Records the just-placed box in the free shape's octree and keeps the free shape as it is; shapes without an octree get the vanilla join. */
    @Redirect(
        method = "tryPlacingChildren",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/phys/shapes/Shapes;joinUnoptimized(Lnet/minecraft/world/phys/shapes/VoxelShape;Lnet/minecraft/world/phys/shapes/VoxelShape;Lnet/minecraft/world/phys/shapes/BooleanOp;)Lnet/minecraft/world/phys/shapes/VoxelShape;"
        )
    )
    private VoxelShape vha$carveOctreeBox(VoxelShape free, VoxelShape inner, BooleanOp op) {
        // Only BooleanOp.f_82685_ joins are intercepted; other ops and shapes without an octree
        // take Shapes.m_83148_.
        if (op == BooleanOp.f_82685_) {
            BoxOctree octree = this.vha$octrees.get(free);
            if (octree != null) {
                StructureAndChunkGenMetrics.recordOctreeCarve();
                if (!inner.m_83281_()) {   // an empty shape has no bounds to record
                    octree.addBox(inner.m_83215_());
                }

                // The free shape is returned as is so it stays the same identity key for later
                // lookups; the octree alone holds the carved boxes.
                return free;
            }
        }

        return Shapes.m_83148_(free, inner, op);
    }

}
