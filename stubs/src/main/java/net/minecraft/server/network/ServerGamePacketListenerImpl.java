// Stand-in for Minecraft 1.18.2 (net.minecraft.server.network.ServerGamePacketListenerImpl): only the members the mod uses.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl implements PacketListener {
    private final MinecraftServer server;
    public final Connection f_9742_;
    public ServerPlayer f_9743_;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player) {
        this.server = server;
        this.f_9742_ = connection;
        this.f_9743_ = player;
        connection.m_129505_(this);
        player.f_8906_ = this;
    }

    /**
     * Only removes the player; Minecraft also logs the disconnect and broadcasts a leave message.
     */
    @Override
    public void m_7026_(Component reason) {
        this.server.m_6846_().remove(this.f_9743_);
    }

    @Override
    public Connection m_6198_() {
        return this.f_9742_;
    }
}
