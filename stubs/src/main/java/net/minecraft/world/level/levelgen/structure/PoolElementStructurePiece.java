// Stand-in for Minecraft 1.18.2 (net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece): only the members the mod uses.
package net.minecraft.world.level.levelgen.structure;

import java.util.ArrayList;
import java.util.List;

public class PoolElementStructurePiece extends StructurePiece {
    /**
     * Minecraft's piece keeps no such list; its children come from its jigsaw blocks.
     */
    private final List<PoolElementStructurePiece> candidates = new ArrayList<>();

    public PoolElementStructurePiece(BoundingBox boundingBox) {
        super(boundingBox);
    }

    public List<PoolElementStructurePiece> candidates() {
        return this.candidates;
    }
}
