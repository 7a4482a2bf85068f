// Stand-in for Minecraft 1.18.2 (net.minecraft.server.players.PlayerList): only the members the mod uses.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.LevelResource;

public class PlayerList {
    private final MinecraftServer f_11195_;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, ServerPlayer> playersByUUID = new HashMap<>();
    private final Map<UUID, PlayerAdvancements> advancements = new HashMap<>();
    private final Set<UUID> ops = new HashSet<>();

    public PlayerList(MinecraftServer server) {
        this.f_11195_ = server;
    }

    /**
     * Loads no saved player data, sends no packets or join message and posts no logged-in event,
     * unlike Forge's PlayerList.
     */
    public void placeNewPlayer(Connection connection, ServerPlayer player) {
        new ServerGamePacketListenerImpl(this.f_11195_, connection, player);
        this.getPlayerAdvancements(player);
        this.players.add(player);
        this.playersByUUID.put(player.m_142081_(), player);
        ((ServerLevel) player.f_19853_).addFreshEntity(player);
    }

    /**
     * Saves nothing and posts no logged-out event, unlike Forge's PlayerList.
     */
    public void remove(ServerPlayer player) {
        this.players.remove(player);
        this.playersByUUID.remove(player.m_142081_(), player);
        player.remove(Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        PlayerAdvancements playerAdvancements = this.advancements.remove(player.m_142081_());
        if (playerAdvancements != null) playerAdvancements.m_135978_();
    }

    public void removeAll() {
        List.copyOf(this.players).forEach(player -> player.f_8906_.f_9742_.m_129507_(new TextComponent("Server closed")));
    }

    public ServerPlayer m_11259_(UUID uuid) {
        return this.playersByUUID.get(uuid);
    }

    public List<ServerPlayer> m_11314_() {
        return List.copyOf(this.players);
    }

    public PlayerAdvancements getPlayerAdvancements(ServerPlayer player) {
        UUID uuid = player.m_142081_();
        PlayerAdvancements playerAdvancements = this.advancements.get(uuid);
        if (playerAdvancements == null) {
            File file = this.f_11195_.m_129843_(LevelResource.f_78174_).resolve(uuid + ".json").toFile();
            playerAdvancements = new PlayerAdvancements(this.f_11195_.m_129933_(), this, this.f_11195_.m_129889_(), file, player);
            this.advancements.put(uuid, playerAdvancements);
        }
        playerAdvancements.m_135979_(player);
        return playerAdvancements;
    }

    /**
     * Kept only in memory with no level; Minecraft saves ops to ops.json with a permission level.
     */
    public void op(GameProfile profile) {
        this.ops.add(profile.getId());
    }

    public boolean isOp(GameProfile profile) {
        return this.ops.contains(profile.getId());
    }
}
