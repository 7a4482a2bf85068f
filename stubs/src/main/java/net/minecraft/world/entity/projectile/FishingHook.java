// Stand-in for Minecraft 1.18.2 (net.minecraft.world.entity.projectile.FishingHook): only the members the mod uses.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class FishingHook extends Projectile {
    public FishingHook(Player player, Level level, int luck, int lureSpeed) {
        super(EntityType.f_20533_, level);
        m_5602_(player);
        // Starts at the player's feet, where Minecraft offsets it from the eyes and facing.
        m_6034_(player.m_20182_().f_82479_, player.m_20182_().f_82480_, player.m_20182_().f_82481_);
    }

    public void pullEntity(Entity entity) {
        Entity owner = m_37282_();
        if (owner != null) {
            entity.m_20256_(entity.m_20184_().m_82549_(owner.m_20182_().m_82546_(m_20182_()).m_82490_(0.1D)));
        }
    }
}
