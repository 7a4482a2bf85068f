// Stand-in for Minecraft 1.18.2 (net.minecraft.world.level.chunk.ChunkGenerator): only the members the mod uses.
package net.minecraft.world.level.chunk;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import net.minecraft.core.Holder;
import net.minecraft.world.level.StructureFeatureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.blending.Blender;

public abstract class ChunkGenerator {
    protected final Climate.ParameterList<Holder<Biome>> biomes;

    protected ChunkGenerator(Climate.ParameterList<Holder<Biome>> biomes) {
        this.biomes = biomes;
    }

    public abstract Climate.Sampler climateSampler();

    public abstract CompletableFuture<ChunkAccess> fillFromNoise(Executor executor, Blender blender,
            StructureFeatureManager structureFeatureManager, ChunkAccess chunk);

    /**
     * Looks the climate sample up in the generator's own parameter list, whereas Minecraft's
     * generator asks its BiomeSource for the biome.
     */
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
        return this.biomes.findValue(this.climateSampler().sample(quartX, quartY, quartZ));
    }
}
