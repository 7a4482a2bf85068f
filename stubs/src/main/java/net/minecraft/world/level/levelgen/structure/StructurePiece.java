// Stand-in for Minecraft 1.18.2 (net.minecraft.world.level.levelgen.structure.StructurePiece): only the members the mod uses.
package net.minecraft.world.level.levelgen.structure;

public abstract class StructurePiece {
    protected BoundingBox boundingBox;

    protected StructurePiece(BoundingBox boundingBox) {
        this.boundingBox = boundingBox;
    }

    public BoundingBox m_73547_() {
        return this.boundingBox;
    }
}
