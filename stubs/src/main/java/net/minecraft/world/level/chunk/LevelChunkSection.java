// Stand-in for Minecraft 1.18.2 (net.minecraft.world.level.chunk.LevelChunkSection): only the members the mod uses.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private short nonEmptyBlockCount;
    private final PalettedContainer<BlockState> f_62972_;
    private final PalettedContainer<Holder<Biome>> biomes;

    public LevelChunkSection(Holder<Biome> biome) {
        this.f_62972_ = new PalettedContainer<>(PalettedContainer.Strategy.SECTION_STATES, Blocks.AIR.m_49966_());
        this.biomes = new PalettedContainer<>(PalettedContainer.Strategy.SECTION_BIOMES, biome);
    }

    public BlockState getBlockState(int x, int y, int z) {
        return this.f_62972_.m_63087_(x, y, z);
    }

    /**
     * Only the non-empty count is kept, and cave or void air counts as filled because of
     * BlockState.isAir, whereas Minecraft's section also tracks randomly ticking blocks and
     * fluids.
     */
    public BlockState setBlockState(int x, int y, int z, BlockState state, boolean useLocks) {
        BlockState old = useLocks ? this.f_62972_.m_63091_(x, y, z, state) : this.f_62972_.m_63127_(x, y, z, state);
        if (!old.isAir()) {
            this.nonEmptyBlockCount--;
        }
        if (!state.isAir()) {
            this.nonEmptyBlockCount++;
        }
        return old;
    }

    public BlockState m_62991_(int x, int y, int z, BlockState state, boolean useLocks) {
        return this.setBlockState(x, y, z, state, useLocks);
    }

    public int nonEmptyBlockCount() {
        return this.nonEmptyBlockCount;
    }

    public void m_63018_() {
        short count = 0;
        for (int y = 0; y < 16; y++) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    if (!this.f_62972_.m_63087_(x, y, z).isAir()) {
                        count++;
                    }
                }
            }
        }
        this.nonEmptyBlockCount = count;
    }

    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
        return this.biomes.m_63087_(quartX, quartY, quartZ);
    }
}
