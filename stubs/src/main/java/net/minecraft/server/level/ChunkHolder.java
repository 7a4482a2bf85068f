// Stand-in for Minecraft 1.18.2 (net.minecraft.server.level.ChunkHolder): only the members the mod uses.
package net.minecraft.server.level;

import com.mojang.datafixers.util.Either;
import java.util.concurrent.CompletableFuture;
import net.minecraft.world.level.chunk.LevelChunk;

public class ChunkHolder {
    private static final CompletableFuture<Either<LevelChunk, ChunkLoadingFailure>> UNLOADED =
            CompletableFuture.completedFuture(Either.right(ChunkLoadingFailure.UNLOADED));
    private volatile CompletableFuture<Either<LevelChunk, ChunkLoadingFailure>> fullChunkFuture = UNLOADED;
    private volatile CompletableFuture<Either<LevelChunk, ChunkLoadingFailure>> tickingChunkFuture = UNLOADED;

    /**
     * Makes the chunk full and ticking in one step; in Minecraft these futures complete separately
     * as the chunk moves through its load stages.
     */
    void loaded(LevelChunk chunk) {
        CompletableFuture<Either<LevelChunk, ChunkLoadingFailure>> done = CompletableFuture.completedFuture(Either.left(chunk));
        this.fullChunkFuture = done;
        this.tickingChunkFuture = done;
    }

    public CompletableFuture<Either<LevelChunk, ChunkLoadingFailure>> m_140026_() {
        return this.tickingChunkFuture;
    }

    public CompletableFuture<Either<LevelChunk, ChunkLoadingFailure>> m_140082_() {
        return this.fullChunkFuture;
    }

    public LevelChunk m_140085_() {
        Either<LevelChunk, ChunkLoadingFailure> either = this.m_140026_().getNow(null);
        return either == null ? null : either.left().orElse(null);
    }

    public LevelChunk m_212234_() {
        Either<LevelChunk, ChunkLoadingFailure> either = this.m_140082_().getNow(null);
        return either == null ? null : either.left().orElse(null);
    }

    public interface ChunkLoadingFailure {
        ChunkLoadingFailure UNLOADED = new ChunkLoadingFailure() {
            @Override
            public String toString() {
                return "UNLOADED";
            }
        };
    }
}
