// Stand-in for Minecraft 1.18.2 (net.minecraft.server.level.ServerPlayer): only the members the mod uses.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final MinecraftServer f_8924_;
    public ServerGamePacketListenerImpl f_8906_;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, BlockPos.f_121853_, 0.0F, profile);
        this.f_8924_ = server;
    }

    /**
     * Ops always get level 4 here; Minecraft uses the level stored for each op.
     */
    @Override
    public boolean m_20310_(int level) {
        return (this.f_8924_.m_6846_().isOp(this.m_36316_()) ? 4 : 0) >= level;
    }
}
