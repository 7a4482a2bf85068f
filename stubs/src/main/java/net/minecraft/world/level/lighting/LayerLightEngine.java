// Stand-in for Minecraft 1.18.2 (net.minecraft.world.level.lighting.LayerLightEngine): only the members the mod uses.
package net.minecraft.world.level.lighting;

import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import java.util.function.LongPredicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LightChunkGetter;

public class LayerLightEngine<M extends DataLayerStorageMap<M>, S extends LayerLightSectionStorage<M>> {
    protected final LightChunkGetter chunkSource;
    protected final S storage;
    private final LongLinkedOpenHashSet queue = new LongLinkedOpenHashSet();

    public LayerLightEngine(LightChunkGetter chunkSource, S storage) {
        this.chunkSource = chunkSource;
        this.storage = storage;
    }

    public void checkBlock(BlockPos pos) {
        this.queue.add(pos.m_121878_());
    }

    public int m_75598_() {
        return this.queue.size();
    }

    public void m_75581_(LongPredicate predicate) {
        this.queue.removeIf(predicate);
    }

    public boolean hasLightWork() {
        return !this.queue.isEmpty() || this.storage.hasInconsistencies();
    }

    /**
     * Sets each queued block to the storage's lightAt value, which is always 0 in this stub, with
     * no spread to neighbours; Minecraft's engine propagates levels through a dynamic graph.
     */
    public int runUpdates(int maxUpdates, boolean doSkylight, boolean skipEdgeLightPropagation) {
        this.storage.markNewInconsistencies(this, doSkylight, skipEdgeLightPropagation);
        while (maxUpdates > 0 && !this.queue.isEmpty()) {
            long blockPos = this.queue.removeFirstLong();
            long sectionPos = SectionPos.m_123235_(blockPos);
            DataLayer layer = this.storage.m_75758_(sectionPos, true);
            if (layer != null) {
                layer.set(BlockPos.m_121983_(blockPos) & 15, BlockPos.m_122008_(blockPos) & 15, BlockPos.m_122015_(blockPos) & 15,
                        this.storage.lightAt(blockPos));
                this.storage.f_75733_.add(sectionPos);
            }
            maxUpdates--;
        }
        this.storage.swapSectionMap();
        return maxUpdates;
    }
}
