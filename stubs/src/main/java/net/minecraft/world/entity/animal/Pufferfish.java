// Stand-in for Minecraft 1.18.2 (net.minecraft.world.entity.animal.Pufferfish): only the members the mod uses.
package net.minecraft.world.entity.animal;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Pufferfish extends Mob {
    private int puffState;

    public Pufferfish(EntityType<? extends Pufferfish> type, Level level) {
        super(type, level);
    }

    public int m_29631_() {
        return this.puffState;
    }

    public void m_29618_(int puffState) {
        this.puffState = puffState;
    }

    @Override
    public void playerTouch(Player player) {
        int state = m_29631_();
        if (state > 0) {
            // Only deals damage, where Minecraft also poisons the player and plays a sting sound.
            player.m_6469_(DamageSource.m_19370_(this), 1 + state);
        }
    }
}
