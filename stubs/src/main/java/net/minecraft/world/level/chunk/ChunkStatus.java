// Stand-in for Minecraft 1.18.2 (net.minecraft.world.level.chunk.ChunkStatus): only the members the mod uses.
package net.minecraft.world.level.chunk;

public class ChunkStatus {
    /**
     * Only the biomes status exists in this stub.
     */
    public static final ChunkStatus f_62317_ = new ChunkStatus("biomes");
    private final String name;

    private ChunkStatus(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
