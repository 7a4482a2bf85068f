// Stand-in for Forge 40 (1.18.2) (net.minecraftforge.common.util.FakePlayer): only the members the mod uses.
package net.minecraftforge.common.util;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

// A server player without a client: its packets go to one shared dummy connection.
public class FakePlayer extends ServerPlayer {
    /**
     * Nothing is overridden; Forge's FakePlayer also skips ticking and death and is invulnerable
     * to all damage.
     */
    public FakePlayer(ServerLevel level, GameProfile profile) {
        super(level.m_142572_(), level, profile);
        this.f_8906_ = new FakePlayerNetHandler(level.m_142572_(), this);
    }

    private static class FakePlayerNetHandler extends ServerGamePacketListenerImpl {
        private static final Connection DUMMY_CONNECTION = new Connection(PacketFlow.CLIENTBOUND);

        FakePlayerNetHandler(MinecraftServer server, ServerPlayer player) {
            super(server, DUMMY_CONNECTION, player);
        }
    }
}
