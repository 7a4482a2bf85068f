// Stand-in for Minecraft 1.18.2 (net.minecraft.world.damagesource.DamageSource): only the members the mod uses.
package net.minecraft.world.damagesource;

import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class DamageSource {
    @Nullable
    private final Entity entity;

    public DamageSource(@Nullable Entity entity) {
        this.entity = entity;
    }

    /**
     * Carries no damage type name, unlike Minecraft's mob attack source.
     */
    public static DamageSource m_19370_(LivingEntity mob) {
        return new DamageSource(mob);
    }

    @Nullable
    public Entity m_7639_() {
        return this.entity;
    }
}
