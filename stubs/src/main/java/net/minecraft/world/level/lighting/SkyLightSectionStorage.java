// Stand-in for Minecraft 1.18.2 (net.minecraft.world.level.lighting.SkyLightSectionStorage): only the members the mod uses.
package net.minecraft.world.level.lighting;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import java.util.Arrays;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LightChunkGetter;

public class SkyLightSectionStorage extends LayerLightSectionStorage<SkyLightSectionStorage.SkyDataLayerStorageMap> {
    private final LightChunkGetter chunkSource;
    private final LongSet f_75861_ = new LongOpenHashSet();
    private final LongSet f_75862_ = new LongOpenHashSet();
    private final LongSet f_75863_ = new LongOpenHashSet();
    private final LongSet f_75864_ = new LongOpenHashSet();

    public SkyLightSectionStorage(LightChunkGetter chunkSource) {
        super(LightLayer.SKY, chunkSource, new SkyLightSectionStorage.SkyDataLayerStorageMap(new Long2ObjectOpenHashMap<>()));
        this.chunkSource = chunkSource;
    }

    protected void enableLightSources(long column, boolean enabled) {
        if (enabled) {
            this.f_75864_.add(column);
        } else {
            this.f_75864_.remove(column);
        }
    }

    protected boolean m_75890_(long sectionPos) {
        if (!this.f_75864_.contains(SectionPos.m_123240_(sectionPos))) {
            return false;
        }
        int top = this.chunkSource.m_7653_().m_151561_();
        for (int y = SectionPos.m_123225_(sectionPos) + 1; y < top; y++) {
            if (this.f_75728_.contains(SectionPos.m_123209_(SectionPos.m_123213_(sectionPos), y, SectionPos.m_123230_(sectionPos)))) {
                return false;
            }
        }
        return true;
    }

    protected boolean m_75892_(long sectionPos) {
        int bottom = this.chunkSource.m_7653_().m_151560_();
        for (int y = SectionPos.m_123225_(sectionPos); y >= bottom; y--) {
            if (this.f_75728_.contains(SectionPos.m_123209_(SectionPos.m_123213_(sectionPos), y, SectionPos.m_123230_(sectionPos)))) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected int lightAt(long blockPos) {
        // This gives one value for a whole section, 15 if the section is in f_75861_ and 0
        // otherwise, unlike Minecraft, which reads the stored per-block sky light value.
        return this.f_75861_.contains(SectionPos.m_123235_(blockPos)) ? 15 : 0;
    }

    @Override
    protected DataLayer createDataLayer(long sectionPos) {
        DataLayer queued = this.f_75735_.get(sectionPos);
        if (queued != null) {
            return queued;
        }
        // Only the section directly above is consulted, unlike Minecraft, which keeps moving up to
        // the first stored section below the column's top section.
        DataLayer above = this.m_75758_(SectionPos.m_123191_(sectionPos, Direction.UP), true);
        DataLayer layer = new DataLayer();
        if (above != null && !above.m_62575_()) {
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    int value = above.get(x, 0, z);
                    for (int y = 0; value != 0 && y < 16; y++) {
                        layer.set(x, y, z, value);
                    }
                }
            }
        }
        return layer;
    }

    @Override
    protected void m_6177_(long sectionPos) {
        if (this.m_75890_(sectionPos)) {
            this.queueAddSource(sectionPos);
        }
    }

    @Override
    protected void onNodeRemoved(long sectionPos) {
        if (this.f_75864_.contains(SectionPos.m_123240_(sectionPos))) {
            this.queueRemoveSource(sectionPos);
            long below = SectionPos.m_123191_(sectionPos, Direction.DOWN);
            if (this.f_75732_.hasLayer(below) && this.m_75890_(below)) {
                this.queueAddSource(below);
            }
        }
    }

    protected void queueAddSource(long sectionPos) {
        this.f_75863_.remove(sectionPos);
        if (!this.f_75861_.contains(sectionPos)) {
            this.f_75862_.add(sectionPos);
        }
    }

    protected void queueRemoveSource(long sectionPos) {
        this.f_75862_.remove(sectionPos);
        if (this.f_75861_.contains(sectionPos)) {
            this.f_75863_.add(sectionPos);
        }
    }

    @Override
    protected void markNewInconsistencies(LayerLightEngine<SkyLightSectionStorage.SkyDataLayerStorageMap, ?> engine, boolean doSkylight,
            boolean skipEdgeLightPropagation) {
        super.markNewInconsistencies(engine, doSkylight, skipEdgeLightPropagation);
        if (!doSkylight) {
            return;
        }
        LongIterator added = this.f_75862_.iterator();
        while (added.hasNext()) {
            long sectionPos = added.nextLong();
            if (this.f_75861_.add(sectionPos)) {
                this.m_75764_(engine, sectionPos);
                this.fill(sectionPos, (byte) -1);
            }
        }
        this.f_75862_.clear();
        LongIterator removed = this.f_75863_.iterator();
        while (removed.hasNext()) {
            long sectionPos = removed.nextLong();
            if (this.f_75861_.remove(sectionPos)) {
                this.fill(sectionPos, (byte) 0);
            }
        }
        this.f_75863_.clear();
    }

    private void fill(long sectionPos, byte value) {
        DataLayer layer = this.m_75758_(sectionPos, true);
        if (layer != null) {
            Arrays.fill(layer.m_7877_(), value);
            this.f_75733_.add(sectionPos);
        }
    }

    public static final class SkyDataLayerStorageMap extends DataLayerStorageMap<SkyLightSectionStorage.SkyDataLayerStorageMap> {
        public SkyDataLayerStorageMap(Long2ObjectOpenHashMap<DataLayer> map) {
            super(map);
        }

        @Override
        public SkyLightSectionStorage.SkyDataLayerStorageMap copy() {
            return new SkyLightSectionStorage.SkyDataLayerStorageMap(this.copyLayers());
        }
    }
}
