// Stand-in for Minecraft 1.18.2 (net.minecraft.world.level.lighting.LayerLightSectionStorage): only the members the mod uses.
package net.minecraft.world.level.lighting;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMaps;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LightChunkGetter;

public abstract class LayerLightSectionStorage<M extends DataLayerStorageMap<M>> {
    private final LightChunkGetter f_75739_;
    protected final LongSet f_75728_ = new LongOpenHashSet();
    protected volatile M visibleSectionData;
    protected final M f_75732_;
    protected final LongSet f_75733_ = new LongOpenHashSet();
    protected final LongSet f_75734_ = new LongOpenHashSet();
    protected final Long2ObjectMap<DataLayer> f_75735_ = Long2ObjectMaps.synchronize(new Long2ObjectOpenHashMap<>());
    private final LongSet f_75742_ = new LongOpenHashSet();
    protected volatile boolean f_75736_;

    protected LayerLightSectionStorage(LightLayer layer, LightChunkGetter chunkSource, M updatingSectionData) {
        this.f_75739_ = chunkSource;
        this.f_75732_ = updatingSectionData;
        this.visibleSectionData = updatingSectionData == null ? null : updatingSectionData.copy();
    }

    protected boolean m_75791_(long sectionPos) {
        return this.m_75758_(sectionPos, true) != null;
    }

    protected DataLayer m_75758_(long sectionPos, boolean updating) {
        return (updating ? this.f_75732_ : this.visibleSectionData).getLayer(sectionPos);
    }

    public DataLayer getDataLayerData(long sectionPos) {
        return this.visibleSectionData.getLayer(sectionPos);
    }

    protected DataLayer createDataLayer(long sectionPos) {
        DataLayer queued = this.f_75735_.get(sectionPos);
        return queued != null ? queued : new DataLayer();
    }

    protected DataLayer m_7667_(long sectionPos) {
        return this.createDataLayer(sectionPos);
    }

    protected void m_6177_(long sectionPos) {
    }

    protected void onNodeRemoved(long sectionPos) {
    }

    protected int getLevel(long sectionPos) {
        if (this.f_75728_.contains(sectionPos)) {
            return 0;
        }
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (this.f_75728_.contains(SectionPos.m_123186_(sectionPos, dx, dy, dz))) {
                        return 1;
                    }
                }
            }
        }
        return 2;
    }

    protected int m_6172_(long sectionPos) {
        return this.getLevel(sectionPos);
    }

    protected void updateSectionStatus(long sectionPos, boolean isEmpty) {
        if (this.f_75728_.contains(sectionPos) != isEmpty) {
            return;
        }
        long[] around = new long[27];
        boolean[] loaded = new boolean[27];
        int i = 0;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    around[i] = SectionPos.m_123186_(sectionPos, dx, dy, dz);
                    loaded[i] = this.getLevel(around[i]) < 2;
                    i++;
                }
            }
        }
        if (isEmpty) {
            this.f_75728_.remove(sectionPos);
        } else {
            this.f_75728_.add(sectionPos);
        }
        for (i = 0; i < 27; i++) {
            boolean now = this.getLevel(around[i]) < 2;
            if (now && !loaded[i]) {
                this.initializeSection(around[i]);
            } else if (!now && loaded[i]) {
                this.f_75742_.add(around[i]);
                this.f_75736_ = true;
            }
        }
    }

    private void initializeSection(long sectionPos) {
        if (this.f_75742_.remove(sectionPos)) {
            this.f_75736_ = !this.f_75742_.isEmpty();
            return;
        }
        this.f_75732_.m_75526_(sectionPos, this.m_7667_(sectionPos));
        this.f_75733_.add(sectionPos);
        this.m_6177_(sectionPos);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    this.f_75734_.add(SectionPos.m_123186_(sectionPos, dx, dy, dz));
                }
            }
        }
    }

    /**
     * Always 0 here; Minecraft's block light storage reads the value stored in the block's section
     * instead.
     */
    protected int lightAt(long blockPos) {
        return 0;
    }

    /**
     * trustEdges is ignored here; Minecraft uses it to decide whether the section's edges must be
     * rechecked.
     */
    protected void queueSectionData(long sectionPos, DataLayer layer, boolean trustEdges) {
        if (layer != null) {
            this.f_75735_.put(sectionPos, layer);
        } else {
            this.f_75735_.remove(sectionPos);
        }
    }

    protected boolean hasInconsistencies() {
        return this.f_75736_ || !this.f_75735_.isEmpty();
    }

    /**
     * Only drops sections marked for removal and installs queued layers for sections that exist;
     * doSkylight and skipEdgeLightPropagation are ignored, and no light is cleared from removed
     * sections or spread across the edges of new ones, as Minecraft's version does.
     */
    protected void markNewInconsistencies(LayerLightEngine<M, ?> engine, boolean doSkylight, boolean skipEdgeLightPropagation) {
        if (this.f_75736_) {
            LongIterator removed = this.f_75742_.iterator();
            while (removed.hasNext()) {
                long sectionPos = removed.nextLong();
                this.clearQueuedSectionBlocks(engine, sectionPos);
                this.f_75735_.remove(sectionPos);
                if (this.f_75732_.removeLayer(sectionPos) != null) {
                    this.f_75733_.add(sectionPos);
                }
                this.onNodeRemoved(sectionPos);
            }
            this.f_75742_.clear();
            this.f_75736_ = false;
        }
        synchronized (this.f_75735_) {
            for (Long2ObjectMap.Entry<DataLayer> entry : this.f_75735_.long2ObjectEntrySet()) {
                if (this.m_75791_(entry.getLongKey())) {
                    this.f_75732_.m_75526_(entry.getLongKey(), entry.getValue());
                    this.f_75733_.add(entry.getLongKey());
                }
            }
            this.f_75735_.clear();
        }
    }

    protected void clearQueuedSectionBlocks(LayerLightEngine<?, ?> engine, long sectionPos) {
        engine.m_75581_(blockPos -> SectionPos.m_123235_(blockPos) == sectionPos);
    }

    protected void m_75764_(LayerLightEngine<?, ?> engine, long sectionPos) {
        this.clearQueuedSectionBlocks(engine, sectionPos);
    }

    protected void swapSectionMap() {
        if (!this.f_75733_.isEmpty()) {
            this.visibleSectionData = this.f_75732_.copy();
            this.f_75733_.clear();
        }
        this.f_75734_.clear();
    }
}
