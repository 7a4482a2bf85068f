package dev.syrelin.vhaccelerator.mixin.backport.modernfix.tickalloc;

import com.mojang.datafixers.util.Either;

import dev.syrelin.vhaccelerator.backport.modernfix.world.EitherValueAccess;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(value = ChunkHolder.class, priority = 500)
public abstract class ChunkHolderMixin {

    @Shadow
    public abstract CompletableFuture<Either<LevelChunk, ChunkHolder.ChunkLoadingFailure>> m_140026_();

    @Shadow
    public abstract CompletableFuture<Either<LevelChunk, ChunkHolder.ChunkLoadingFailure>> m_140082_();

    /**
     * @reason Returns the chunk if its future has already completed with a chunk, otherwise null.
     */
    @Overwrite
    public LevelChunk m_140085_() {
        // getNow(null) never blocks and gives null while the future is pending. A future that
        // completed exceptionally throws CompletionException here.
        Either<LevelChunk, ChunkHolder.ChunkLoadingFailure> v = this.m_140026_().getNow(null);
        // An incomplete future gives null. Otherwise the Either goes to
        // EitherValueAccess.leftOrNull.
        return v == null ? null : EitherValueAccess.leftOrNull(v);
    }

    /**
     * @reason Returns the chunk if its future has already completed with a chunk, otherwise null.
     */
    @Overwrite
    public LevelChunk m_212234_() {
        Either<LevelChunk, ChunkHolder.ChunkLoadingFailure> v = this.m_140082_().getNow(null);
        return v == null ? null : EitherValueAccess.leftOrNull(v);
    }
}
