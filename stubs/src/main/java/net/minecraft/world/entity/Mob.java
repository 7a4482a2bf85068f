// Stand-in for Minecraft 1.18.2 (net.minecraft.world.entity.Mob): only the members the mod uses.
package net.minecraft.world.entity;

import javax.annotation.Nullable;
import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    @Nullable
    private LivingEntity f_21362_;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    @Override
    public void baseTick() {
        super.baseTick();
    }

    @Nullable
    public LivingEntity m_5448_() {
        return this.f_21362_;
    }

    /**
     * Sets the target without the set-attack-target event Forge fires.
     */
    public void m_6710_(@Nullable LivingEntity target) {
        this.f_21362_ = target;
    }
}
