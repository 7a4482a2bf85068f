// Stand-in for Minecraft 1.18.2 (net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator): only the members the mod uses.
package net.minecraft.world.level.levelgen;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import net.minecraft.core.Holder;
import net.minecraft.world.level.StructureFeatureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.blending.Blender;

public class NoiseBasedChunkGenerator extends ChunkGenerator {
    private static final int CELL_HEIGHT = 8;
    private final NoiseRouter router;
    private final BlockState defaultBlock;
    private Climate.Sampler sampler;

    public NoiseBasedChunkGenerator(Climate.ParameterList<Holder<Biome>> biomes, NoiseRouter router, BlockState defaultBlock) {
        super(biomes);
        this.router = router;
        this.defaultBlock = defaultBlock;
    }

    @Override
    public synchronized Climate.Sampler climateSampler() {
        if (this.sampler == null) {
            this.sampler = new NoiseChunk(this.router, this.defaultBlock).cachedClimateSampler(this.router);
        }
        return this.sampler;
    }

    /**
     * The blender and structure feature manager are ignored, and every block is sampled straight
     * from a new NoiseChunk; Minecraft's version locks the chunk's sections for the task,
     * interpolates density per cell and also handles aquifers and the generation heightmaps.
     */
    @Override
    public CompletableFuture<ChunkAccess> fillFromNoise(Executor executor, Blender blender, StructureFeatureManager structureFeatureManager,
            ChunkAccess chunk) {
        int minCellY = Math.floorDiv(chunk.getMinBuildHeight(), CELL_HEIGHT);
        int cellCountY = chunk.getHeight() / CELL_HEIGHT;
        return CompletableFuture.supplyAsync(() -> this.doFill(blender, structureFeatureManager, chunk, minCellY, cellCountY), executor);
    }

    private ChunkAccess doFill(Blender blender, StructureFeatureManager structureFeatureManager, ChunkAccess chunk, int minCellY,
            int cellCountY) {
        NoiseChunk noiseChunk = new NoiseChunk(this.router, this.defaultBlock);
        int minX = chunk.getPos().f_45578_ << 4;
        int minZ = chunk.getPos().f_45579_ << 4;
        int minY = minCellY * CELL_HEIGHT;
        for (int y = minY; y < minY + cellCountY * CELL_HEIGHT; y++) {
            LevelChunkSection section = chunk.getSection(chunk.getSectionIndex(y));
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    BlockState state = noiseChunk.getInterpolatedState(new DensityFunction.SinglePointContext(minX + x, y, minZ + z));
                    if (state != null && !state.isAir()) {
                        section.setBlockState(x, y & 15, z, state, false);
                    }
                }
            }
        }
        return chunk;
    }
}
