// Stand-in for Minecraft 1.18.2 (net.minecraft.world.level.chunk.ChunkAccess): only the members the mod uses.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;

public abstract class ChunkAccess implements LevelHeightAccessor {
    protected final ChunkPos chunkPos;
    protected final LevelHeightAccessor levelHeightAccessor;
    protected final LevelChunkSection[] sections;

    /**
     * Fills every section with the one given biome, whereas the game's constructor takes existing
     * sections and builds any missing ones from a biome registry.
     */
    protected ChunkAccess(ChunkPos pos, LevelHeightAccessor heightAccessor, Holder<Biome> biome) {
        this.chunkPos = pos;
        this.levelHeightAccessor = heightAccessor;
        this.sections = new LevelChunkSection[heightAccessor.m_151561_() - heightAccessor.m_151560_()];
        for (int i = 0; i < this.sections.length; i++) {
            this.sections[i] = new LevelChunkSection(biome);
        }
    }

    public ChunkPos getPos() {
        return this.chunkPos;
    }

    public LevelChunkSection[] m_7103_() {
        return this.sections;
    }

    public LevelChunkSection getSection(int index) {
        return this.sections[index];
    }

    public Holder<Biome> m_203495_(int quartX, int quartY, int quartZ) {
        int minQuart = this.m_151560_() << 2;
        int maxQuart = (this.m_151561_() << 2) - 1;
        int y = Math.max(minQuart, Math.min(maxQuart, quartY)) - minQuart;
        return this.sections[y >> 2].getNoiseBiome(quartX & 3, y & 3, quartZ & 3);
    }

    @Override
    public int getHeight() {
        return this.levelHeightAccessor.getHeight();
    }

    @Override
    public int getMinBuildHeight() {
        return this.levelHeightAccessor.getMinBuildHeight();
    }
}
