// Stand-in for Minecraft 1.18.2 (net.minecraft.world.level.levelgen.structure.BoundingBox): only the members the mod uses.
package net.minecraft.world.level.levelgen.structure;

public class BoundingBox {
    private final int minX;
    private final int minY;
    private final int minZ;
    private final int maxX;
    private final int maxY;
    private final int maxZ;

    /**
     * Inverted corners are swapped silently, while Minecraft's constructor also logs an error for
     * them.
     */
    public BoundingBox(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        this.minX = Math.min(minX, maxX);
        this.minY = Math.min(minY, maxY);
        this.minZ = Math.min(minZ, maxZ);
        this.maxX = Math.max(minX, maxX);
        this.maxY = Math.max(minY, maxY);
        this.maxZ = Math.max(minZ, maxZ);
    }

    public boolean isInside(BoundingBox other) {
        return other.minX >= this.minX && other.maxX <= this.maxX && other.minY >= this.minY && other.maxY <= this.maxY
                && other.minZ >= this.minZ && other.maxZ <= this.maxZ;
    }

    public int m_162395_() {
        return this.minX;
    }

    public int m_162396_() {
        return this.minY;
    }

    public int m_162398_() {
        return this.minZ;
    }

    public int m_162399_() {
        return this.maxX;
    }

    public int m_162400_() {
        return this.maxY;
    }

    public int m_162401_() {
        return this.maxZ;
    }
}
