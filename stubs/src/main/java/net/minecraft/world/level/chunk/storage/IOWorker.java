// Stand-in for Minecraft 1.18.2 (net.minecraft.world.level.chunk.storage.IOWorker): only the members the mod uses.
package net.minecraft.world.level.chunk.storage;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;

public class IOWorker implements AutoCloseable {
    /**
     * Chunks are kept only in this map and never written to disk, unlike Minecraft's worker, which
     * saves them to region files.
     */
    private final Map<ChunkPos, CompoundTag> stored = new ConcurrentHashMap<>();
    private final ExecutorService executor;

    public IOWorker(String name) {
        this.executor = Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "IOWorker-" + name);
            thread.setDaemon(true);
            return thread;
        });
    }

    public CompletableFuture<Void> store(ChunkPos pos, CompoundTag tag) {
        return CompletableFuture.runAsync(() -> this.stored.put(pos, tag), this.executor);
    }

    private CompletableFuture<CompoundTag> loadAsync(ChunkPos pos) {
        return CompletableFuture.supplyAsync(() -> this.stored.get(pos), this.executor);
    }

    public CompoundTag load(ChunkPos pos) {
        return this.loadAsync(pos).join();
    }

    @Override
    public void close() {
        this.executor.shutdown();
    }
}
