// Stand-in for Minecraft 1.18.2 (net.minecraft.world.level.Level): only the members the mod uses.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

public abstract class Level implements LevelAccessor {
    public final boolean f_46443_;
    private final ResourceKey<Level> dimension;
    private LevelLightEngine lightEngine;
    private final List<LevelChunk.BoundTickingBlockEntity<?>> blockEntityTickers = new ArrayList<>();

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.f_46443_ = isClientSide;
    }

    @Override
    public boolean m_5776_() {
        return this.f_46443_;
    }

    public ResourceKey<Level> m_46472_() {
        return this.dimension;
    }

    public MinecraftServer m_142572_() {
        return null;
    }

    public <T extends Entity> void guardEntityTick(Consumer<T> tick, T entity) {
        try {
            tick.accept(entity);
        } catch (Throwable failure) {
            // Wraps the failure in IllegalStateException; Minecraft's Level builds a crash report
            // about the entity and throws ReportedException.
            throw new IllegalStateException("Ticking entity " + entity + " in " + this.dimension, failure);
        }
    }

    public void addBlockEntityTicker(LevelChunk.BoundTickingBlockEntity<?> ticker) {
        this.blockEntityTickers.add(ticker);
    }

    protected void tickBlockEntities() {
        this.blockEntityTickers.removeIf(LevelChunk.BoundTickingBlockEntity::isRemoved);
        List.copyOf(this.blockEntityTickers).forEach(LevelChunk.BoundTickingBlockEntity::tick);
    }

    public LevelLightEngine m_5518_() {
        if (this.lightEngine == null) {
            this.lightEngine = new LevelLightEngine(() -> this, true, true);
        }
        return this.lightEngine;
    }

    /**
     * Fixed 384 and -64 for every dimension; Minecraft's Level reads both from its dimension type.
     */
    @Override
    public int getHeight() {
        return 384;
    }

    @Override
    public int getMinBuildHeight() {
        return -64;
    }
}
