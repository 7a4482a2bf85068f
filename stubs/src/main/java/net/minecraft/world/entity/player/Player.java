// Stand-in for Minecraft 1.18.2 (net.minecraft.world.entity.player.Player): only the members the mod uses.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;

    public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(EntityType.f_20532_, level);
        this.gameProfile = gameProfile;
        // Without a profile id the random id stays, where Minecraft derives one from the name.
        if (gameProfile.getId() != null) {
            this.f_19820_ = gameProfile.getId();
        }
        m_6034_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D);
    }

    public GameProfile m_36316_() {
        return this.gameProfile;
    }
}
