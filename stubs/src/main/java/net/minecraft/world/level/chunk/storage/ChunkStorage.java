// Stand-in for Minecraft 1.18.2 (net.minecraft.world.level.chunk.storage.ChunkStorage): only the members the mod uses.
package net.minecraft.world.level.chunk.storage;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;

public class ChunkStorage implements AutoCloseable {
    private final IOWorker worker;

    public ChunkStorage(String name) {
        this.worker = new IOWorker(name);
    }

    /**
     * Reads from the worker's in-memory map, not from region files on disk as in Minecraft.
     */
    public CompoundTag read(ChunkPos pos) {
        return this.worker.load(pos);
    }

    public void write(ChunkPos pos, CompoundTag tag) {
        this.worker.store(pos, tag);
    }

    @Override
    public void close() {
        this.worker.close();
    }
}
