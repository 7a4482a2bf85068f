package dev.syrelin.vhaccelerator.mixin.backport.modernfix.biome;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(ServerLevel.class)
public abstract class ServerLevelBiomeLookupMixin implements LevelReader {

    @Shadow
    public abstract ServerChunkCache m_7726_();

    /**
     * Looks up the biome from a loaded chunk first, then from an existing chunk at biome status
     * without loading it, and only then falls back to the uncached noise biome.
     */
    @Override
    public Holder<Biome> m_203495_(int x, int y, int z) {
        int chunkX = QuartPos.m_175406_(x);
        int chunkZ = QuartPos.m_175406_(z);
        // The already-loaded chunk is tried first. A null result means no loaded chunk at that
        // position, not an error.
        LevelChunk loaded = this.m_7726_().m_7131_(chunkX, chunkZ);
        if (loaded != null) {
            return loaded.m_203495_(x, y, z);
        }

        // The false argument keeps this step from loading or generating the chunk. A null chunk
        // sends the lookup to the fallback below.
        ChunkAccess chunk = this.m_7726_().m_7587_(chunkX, chunkZ, ChunkStatus.f_62317_, false);
        return chunk != null ? chunk.m_203495_(x, y, z) : this.m_203675_(x, y, z);
    }
}
