// Stand-in for Vault Hunters (iskallia.vault.core.vault.challenge.base.ChallengeManager): only the members the mod uses.
package iskallia.vault.core.vault.challenge.base;

import iskallia.vault.core.event.common.ServerTickEvent;
import iskallia.vault.core.world.storage.BlockCuboid;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public class ChallengeManager {
    public UUID uuid;
    public BlockPos pos;
    public ResourceKey<Level> dimension;
    public Set<UUID> players = new HashSet<>();
    public final List<String> curses = new ArrayList<>();
    protected BlockCuboid zone;
    private boolean deleted;
    private int ticks;

    public ChallengeManager(UUID uuid, BlockPos pos, ResourceKey<Level> dimension, BlockCuboid zone) {
        this.uuid = uuid;
        this.pos = pos;
        this.dimension = dimension;
        this.zone = zone;
    }

    public UUID getUuid() {
        return uuid;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public int getTicks() {
        return ticks;
    }

    public void onAttach(ServerLevel world) {
        registerEvents(world);
    }

    protected void registerEvents(ServerLevel world) {
        ServerTickEvent.INSTANCE.register(this, event -> ticks++);
    }

    public void onDetach() {
        ServerTickEvent.INSTANCE.release(this);
    }

    public void onRemove(MinecraftServer server) {
        unregisterZone(server);
        onDetach();
    }

    protected void unregisterZone(MinecraftServer server) {
        zone = null;
    }
}
