// Stand-in for Minecraft 1.18.2 (net.minecraft.server.level.ChunkMap): only the members the mod uses.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.ints.Int2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import java.util.HashSet;
import java.util.Set;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

public class ChunkMap {
    private final ServerLevel level;
    private final Long2ObjectMap<ChunkHolder> visibleChunkMap = new Long2ObjectLinkedOpenHashMap<>();
    private final Int2ObjectMap<TrackedEntity> entityMap = new Int2ObjectLinkedOpenHashMap<>();
    /**
     * Fixed at 10 here; Minecraft's follows the server's view distance setting.
     */
    private final int viewDistance = 10;

    ChunkMap(ServerLevel level) {
        this.level = level;
    }

    private static long key(int x, int z) {
        return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32;
    }

    ChunkHolder getVisibleChunkIfPresent(int x, int z) {
        return this.visibleChunkMap.get(key(x, z));
    }

    ChunkHolder load(int x, int z) {
        ChunkHolder holder = this.visibleChunkMap.get(key(x, z));
        if (holder == null) {
            holder = new ChunkHolder();
            holder.loaded(new LevelChunk(this.level, new ChunkPos(x, z)));
            this.visibleChunkMap.put(key(x, z), holder);
        }
        return holder;
    }

    void addEntity(Entity entity) {
        this.entityMap.computeIfAbsent(entity.m_142049_(), id -> new TrackedEntity(entity, entity.m_6095_().m_20681_() * 16));
    }

    void removeEntity(Entity entity) {
        TrackedEntity tracked = this.entityMap.remove(entity.m_142049_());
        if (tracked != null) tracked.seenBy.clear();
    }

    void tick() {
        for (TrackedEntity tracked : this.entityMap.values()) {
            for (ServerPlayer player : this.level.players()) tracked.updatePlayer(player);
        }
    }

    public class TrackedEntity {
        final Entity f_140472_;
        private final int f_140473_;
        final Set<ServerPlayer> seenBy = new HashSet<>();

        TrackedEntity(Entity entity, int range) {
            this.f_140472_ = entity;
            this.f_140473_ = range;
        }

        private int m_140483_(int range) {
            // Caps the range by the view distance here; Minecraft scales it by the server's entity
            // tracking distance setting instead.
            return Math.min(range, ChunkMap.this.viewDistance * 16);
        }

        private int getEffectiveRange() {
            int range = this.f_140473_;
            for (Entity passenger : this.f_140472_.m_20197_()) {
                TrackedEntity tracked = ChunkMap.this.entityMap.get(passenger.m_142049_());
                if (tracked != null) range = Math.max(range, tracked.f_140473_);
            }
            return this.m_140483_(range);
        }

        void updatePlayer(ServerPlayer player) {
            if (player == this.f_140472_) return;
            double range = this.getEffectiveRange();
            // Uses the full 3D squared distance, unlike Minecraft, which compares only x and z; no
            // spawn or remove packets are sent either.
            if (player.m_20182_().m_82546_(this.f_140472_.m_20182_()).m_82556_() <= range * range) {
                this.seenBy.add(player);
            } else {
                this.seenBy.remove(player);
            }
        }
    }
}
