// Stand-in for Minecraft 1.18.2 (net.minecraft.client.multiplayer.ClientLevel): only the members the mod uses.
package net.minecraft.client.multiplayer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

public class ClientLevel extends Level {
    private final Holder<Biome> biome;
    private final Queue<Runnable> lightUpdateQueue = new ArrayDeque<>();
    private final Set<ChunkPos> lightReadyChunks = new HashSet<>();
    private final List<Entity> entities = new ArrayList<>();

    public ClientLevel(ResourceKey<Level> dimension, Holder<Biome> biome) {
        super(dimension, true);
        this.biome = biome;
    }

    @Override
    public Holder<Biome> m_203675_(int x, int y, int z) {
        return biome;
    }

    public void putNonPlayerEntity(Entity entity) {
        entity.f_19853_ = this;
        entities.add(entity);
    }

    public List<Entity> entitiesForRendering() {
        return entities;
    }

    public void m_194171_(Runnable task) {
        lightUpdateQueue.add(task);
    }

    public void pollLightUpdates() {
        // This stub drains the whole queue in one call, unlike Minecraft, which per call runs only
        // a tenth (at least ten) of a queue shorter than 1000 tasks.
        for (Runnable task; (task = lightUpdateQueue.poll()) != null; ) {
            task.run();
        }
    }

    public void m_197405_(int chunkX, int chunkZ) {
        lightReadyChunks.add(new ChunkPos(chunkX, chunkZ));
    }

    public boolean isLightReady(int chunkX, int chunkZ) {
        return lightReadyChunks.contains(new ChunkPos(chunkX, chunkZ));
    }

    // One client tick of the level: queued light work, then every entity.
    public void tick() {
        pollLightUpdates();
        entities.removeIf(Entity::m_146910_);
        entities.forEach(Entity::m_8119_);
    }
}
