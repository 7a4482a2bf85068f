// Stand-in for Minecraft 1.18.2 (net.minecraft.world.entity.LivingEntity): only the members the mod uses.
package net.minecraft.world.entity;

import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    protected Brain<?> brain;
    @Nullable
    private LivingEntity lastHurtByMob;
    @Nullable
    protected Player lastHurtByPlayer;
    private float health = 20.0F;
    public int f_20919_;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.brain = new Brain<>(List.of());
    }

    @Override
    public void baseTick() {
        super.baseTick();
        if (this.health <= 0.0F && ++this.f_20919_ == 20 && !this.f_19853_.f_46443_) {
            remove(RemovalReason.KILLED);
        }
    }

    public float m_21223_() {
        return this.health;
    }

    public void m_21153_(float health) {
        // Only floors health at zero, where Minecraft also caps it at the max health attribute.
        this.health = Math.max(0.0F, health);
    }

    @Override
    public boolean m_6084_() {
        return !m_146910_() && this.health > 0.0F;
    }

    /**
     * Subtracts the full amount with no armor, invulnerability time or events, unlike Minecraft's
     * hurt.
     */
    public boolean m_6469_(DamageSource source, float amount) {
        if (!m_6084_()) {
            return false;
        }
        if (source.m_7639_() instanceof LivingEntity attacker) {
            m_6703_(attacker);
            if (attacker instanceof Player player) {
                this.lastHurtByPlayer = player;
            }
        }
        m_21153_(this.health - amount);
        return true;
    }

    public void m_6703_(@Nullable LivingEntity mob) {
        this.lastHurtByMob = mob;
    }
}
