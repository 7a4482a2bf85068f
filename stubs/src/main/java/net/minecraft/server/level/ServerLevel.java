// Stand-in for Minecraft 1.18.2 (net.minecraft.server.level.ServerLevel): only the members the mod uses.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityLeaveWorldEvent;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final Holder<Biome> biome;
    private final List<Entity> entities = new ArrayList<>();
    private final List<ServerPlayer> players = new ArrayList<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, Holder<Biome> biome) {
        super(dimension, false);
        this.server = server;
        this.biome = biome;
        this.chunkSource = new ServerChunkCache(this);
    }

    public ServerChunkCache m_7726_() {
        return this.chunkSource;
    }

    @Override
    public MinecraftServer m_142572_() {
        return this.server;
    }

    /**
     * Returns the same biome for every position, unlike Minecraft, where it depends on the
     * coordinates.
     */
    @Override
    public Holder<Biome> m_203675_(int x, int y, int z) {
        return this.biome;
    }

    public List<ServerPlayer> players() {
        return List.copyOf(this.players);
    }

    /**
     * Posts no entity-join event, unlike Forge's ServerLevel, where a listener can cancel the add.
     */
    public boolean addFreshEntity(Entity entity) {
        if (entity.m_146910_() || this.entities.contains(entity)) return false;
        entity.f_19853_ = this;
        this.entities.add(entity);
        if (entity instanceof ServerPlayer player) this.players.add(player);
        this.chunkSource.f_8325_.addEntity(entity);
        return true;
    }

    public void tick(BooleanSupplier hasTime) {
        for (Entity entity : List.copyOf(this.entities)) {
            if (entity.m_146910_()) {
                this.entities.remove(entity);
                this.players.remove(entity);
                this.chunkSource.f_8325_.removeEntity(entity);
                MinecraftForge.EVENT_BUS.post(new EntityLeaveWorldEvent(entity, this));
            } else {
                this.guardEntityTick(Entity::m_8119_, entity);
            }
        }
        this.tickBlockEntities();
        this.chunkSource.tick();
    }
}
