// Stand-in for Minecraft 1.18.2 (net.minecraft.server.level.ServerChunkCache): only the members the mod uses.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache {
    public final ChunkMap f_8325_;

    public ServerChunkCache(ServerLevel level) {
        this.f_8325_ = new ChunkMap(level);
    }

    public LevelChunk m_7131_(int x, int z) {
        ChunkHolder holder = this.f_8325_.getVisibleChunkIfPresent(x, z);
        return holder == null ? null : holder.m_212234_();
    }

    /**
     * Ignores status and loads a full chunk at once; Minecraft generates it only up to that
     * status.
     */
    public ChunkAccess m_7587_(int x, int z, ChunkStatus status, boolean load) {
        ChunkHolder holder = load ? this.f_8325_.load(x, z) : this.f_8325_.getVisibleChunkIfPresent(x, z);
        return holder == null ? null : holder.m_212234_();
    }

    void tick() {
        this.f_8325_.tick();
    }
}
