// Stand-in for Minecraft 1.18.2 (net.minecraft.world.level.levelgen.structure.pools.JigsawPlacement): only the members the mod uses.
package net.minecraft.world.level.levelgen.structure.pools;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import org.apache.commons.lang3.mutable.MutableObject;

public class JigsawPlacement {
    /**
     * Takes prebuilt candidates rather than drawing from template pools, and returns a plain list;
     * Minecraft's addPieces works from pool registries and a chunk generator.
     */
    public static List<PoolElementStructurePiece> addPieces(PoolElementStructurePiece start, int maxDepth, LevelHeightAccessor level) {
        List<PoolElementStructurePiece> pieces = new ArrayList<>();
        pieces.add(start);
        new JigsawPlacement.Placer(maxDepth, pieces).tryPlacingChildren(start, new MutableObject<>(Shapes.f_83036_), 0, false, level);
        return pieces;
    }

    public static final class Placer {
        private final int maxDepth;
        private final List<PoolElementStructurePiece> pieces;

        public Placer(int maxDepth, List<PoolElementStructurePiece> pieces) {
            this.maxDepth = maxDepth;
            this.pieces = pieces;
        }

        public void tryPlacingChildren(PoolElementStructurePiece piece, MutableObject<VoxelShape> free, int depth, boolean useSpaceCheat,
                LevelHeightAccessor level) {
            BoundingBox box = piece.m_73547_();
            MutableObject<VoxelShape> inner = new MutableObject<>();
            for (PoolElementStructurePiece child : piece.candidates()) {
                BoundingBox childBox = child.m_73547_();
                if (childBox.m_162396_() < level.getMinBuildHeight() || childBox.m_162400_() >= level.getMinBuildHeight() + level.getHeight()) {
                    continue;
                }
                MutableObject<VoxelShape> target = free;
                if (box.isInside(childBox)) {
                    if (inner.getValue() == null) {
                        inner.setValue(Shapes.create(AABB.m_82321_(box)));
                    }
                    target = inner;
                }
                AABB bounds = AABB.m_82321_(childBox);
                VoxelShape childShape = Shapes.create(new AABB(bounds.f_82288_ + 0.25D, bounds.f_82289_ + 0.25D, bounds.f_82290_ + 0.25D,
                        bounds.f_82291_ - 0.25D, bounds.f_82292_ - 0.25D, bounds.f_82293_ - 0.25D));
                if (!Shapes.joinIsNotEmpty(target.getValue(), childShape, BooleanOp.f_82683_)) {
                    target.setValue(Shapes.joinUnoptimized(target.getValue(), childShape, BooleanOp.f_82685_));
                    this.pieces.add(child);
                    if (depth + 1 <= this.maxDepth) {
                        // Recurses depth-first, while Minecraft's Placer queues accepted children
                        // and expands them breadth-first.
                        this.tryPlacingChildren(child, target, depth + 1, useSpaceCheat, level);
                    }
                }
            }
        }
    }
}
