// Stand-in for Minecraft 1.18.2 (net.minecraft.world.level.lighting.BlockLightSectionStorage): only the members the mod uses.
package net.minecraft.world.level.lighting;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LightChunkGetter;

public class BlockLightSectionStorage extends LayerLightSectionStorage<BlockLightSectionStorage.BlockDataLayerStorageMap> {
    public BlockLightSectionStorage(LightChunkGetter chunkSource) {
        super(LightLayer.BLOCK, chunkSource, new BlockLightSectionStorage.BlockDataLayerStorageMap(new Long2ObjectOpenHashMap<>()));
    }

    public static final class BlockDataLayerStorageMap extends DataLayerStorageMap<BlockLightSectionStorage.BlockDataLayerStorageMap> {
        public BlockDataLayerStorageMap(Long2ObjectOpenHashMap<DataLayer> map) {
            super(map);
        }

        @Override
        public BlockLightSectionStorage.BlockDataLayerStorageMap copy() {
            // Copies every layer; Minecraft's copy clones only the map and shares the layers,
            // copying each one only when it is written.
            return new BlockLightSectionStorage.BlockDataLayerStorageMap(this.copyLayers());
        }
    }
}
