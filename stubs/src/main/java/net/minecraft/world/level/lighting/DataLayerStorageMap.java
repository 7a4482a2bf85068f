// Stand-in for Minecraft 1.18.2 (net.minecraft.world.level.lighting.DataLayerStorageMap): only the members the mod uses.
package net.minecraft.world.level.lighting;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import net.minecraft.world.level.chunk.DataLayer;

public abstract class DataLayerStorageMap<M extends DataLayerStorageMap<M>> {
    protected final Long2ObjectOpenHashMap<DataLayer> map;

    protected DataLayerStorageMap(Long2ObjectOpenHashMap<DataLayer> map) {
        this.map = map;
    }

    public abstract M copy();

    /**
     * Reads the map directly; Minecraft's getLayer first checks a small cache of recently read
     * sections, with the same result.
     */
    public DataLayer getLayer(long sectionPos) {
        return this.map.get(sectionPos);
    }

    public boolean hasLayer(long sectionPos) {
        return this.map.containsKey(sectionPos);
    }

    public void m_75526_(long sectionPos, DataLayer layer) {
        this.map.put(sectionPos, layer);
    }

    public DataLayer removeLayer(long sectionPos) {
        return this.map.remove(sectionPos);
    }

    protected Long2ObjectOpenHashMap<DataLayer> copyLayers() {
        Long2ObjectOpenHashMap<DataLayer> copy = new Long2ObjectOpenHashMap<>(this.map.size());
        this.map.long2ObjectEntrySet().fastForEach(entry -> copy.put(entry.getLongKey(), entry.getValue().copy()));
        return copy;
    }
}
