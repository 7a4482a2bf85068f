/*
 * Mixin invoker that lets callers start IOWorker.loadAsync for a ChunkPos directly by casting an
 * IOWorker to this interface.
 */
package dev.syrelin.vhaccelerator.mixin.chunkio;

import java.util.concurrent.CompletableFuture;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.storage.IOWorker;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(IOWorker.class)
public interface IOWorkerInvoker {
    /**
     * The string must name the target method in IOWorker; if it matches nothing, applying the
     * mixin fails.
     */
    @Invoker("loadAsync")
    CompletableFuture<CompoundTag> vhaccelerator$loadAsync(ChunkPos chunkPos);
}
