/*
 * Mixin accessor that returns ChunkStorage's private worker field as an IOWorker when a
 * ChunkStorage is cast to this interface.
 */
package dev.syrelin.vhaccelerator.mixin.chunkio;

import net.minecraft.world.level.chunk.storage.ChunkStorage;
import net.minecraft.world.level.chunk.storage.IOWorker;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ChunkStorage.class)
public interface ChunkStorageAccessor {
    @Accessor("worker")
    IOWorker vhaccelerator$getWorker();
}
