// Stand-in for Minecraft 1.18.2 (net.minecraft.world.level.lighting.LevelLightEngine): only the members the mod uses.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LightChunkGetter;

public class LevelLightEngine {
    private final LightChunkGetter chunkSource;
    private final LayerLightEngine<BlockLightSectionStorage.BlockDataLayerStorageMap, BlockLightSectionStorage> blockEngine;
    private final LayerLightEngine<SkyLightSectionStorage.SkyDataLayerStorageMap, SkyLightSectionStorage> skyEngine;

    public LevelLightEngine(LightChunkGetter chunkSource, boolean blockLight, boolean skyLight) {
        this.chunkSource = chunkSource;
        this.blockEngine = blockLight ? new LayerLightEngine<>(chunkSource, new BlockLightSectionStorage(chunkSource)) : null;
        this.skyEngine = skyLight ? new LayerLightEngine<>(chunkSource, new SkyLightSectionStorage(chunkSource)) : null;
    }

    private LayerLightEngine<?, ?> engine(LightLayer layer) {
        return layer == LightLayer.SKY ? this.skyEngine : this.blockEngine;
    }

    public void checkBlock(BlockPos pos) {
        if (this.blockEngine != null) {
            this.blockEngine.checkBlock(pos);
        }
        if (this.skyEngine != null) {
            this.skyEngine.checkBlock(pos);
        }
    }

    public boolean hasLightWork() {
        return this.blockEngine != null && this.blockEngine.hasLightWork() || this.skyEngine != null && this.skyEngine.hasLightWork();
    }

    /**
     * When both layers exist, the block engine here gets the whole budget and the sky engine only
     * what is left, unlike Minecraft, which gives the block engine half, hands the rest plus its
     * leftover to the sky engine, and gives the block engine another turn if it used all of its
     * half and budget remains.
     */
    public int runUpdates(int maxUpdates, boolean doSkylight, boolean skipEdgeLightPropagation) {
        if (this.blockEngine != null) {
            maxUpdates = this.blockEngine.runUpdates(maxUpdates, doSkylight, skipEdgeLightPropagation);
        }
        if (this.skyEngine != null) {
            maxUpdates = this.skyEngine.runUpdates(maxUpdates, doSkylight, skipEdgeLightPropagation);
        }
        return maxUpdates;
    }

    public void m_141940_(ChunkPos pos, boolean enabled) {
        if (this.skyEngine != null) {
            this.skyEngine.storage.enableLightSources(SectionPos.m_123240_(SectionPos.m_123209_(pos.f_45578_, 0, pos.f_45579_)), enabled);
        }
    }

    public int m_164447_() {
        return this.chunkSource.m_7653_().m_151560_() - 1;
    }

    public int m_164448_() {
        return this.chunkSource.m_7653_().m_151561_() + 1;
    }

    public void m_5687_(LightLayer layer, SectionPos pos, DataLayer data, boolean trustEdges) {
        LayerLightEngine<?, ?> engine = this.engine(layer);
        if (engine != null) {
            engine.storage.queueSectionData(pos.m_123252_(), data, trustEdges);
        }
    }

    public void m_6191_(SectionPos pos, boolean isEmpty) {
        if (this.blockEngine != null) {
            this.blockEngine.storage.updateSectionStatus(pos.m_123252_(), isEmpty);
        }
        if (this.skyEngine != null) {
            this.skyEngine.storage.updateSectionStatus(pos.m_123252_(), isEmpty);
        }
    }

    public DataLayer getDataLayerData(LightLayer layer, SectionPos pos) {
        LayerLightEngine<?, ?> engine = this.engine(layer);
        return engine == null ? null : engine.storage.getDataLayerData(pos.m_123252_());
    }
}
