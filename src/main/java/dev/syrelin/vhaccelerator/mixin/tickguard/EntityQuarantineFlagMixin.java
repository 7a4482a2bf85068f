/*
 * Adds a quarantine flag to every Entity and implements QuarantinedTickable by reading and writing
 * that flag, which starts false until the setter is called.
 */
package dev.syrelin.vhaccelerator.mixin.tickguard;

import dev.syrelin.vhaccelerator.bugfix.QuarantinedTickable;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/** 给 Entity 植入隔离状态存储 + QuarantinedTickable 实现。 */
@Mixin(Entity.class)
public abstract class EntityQuarantineFlagMixin implements QuarantinedTickable {

    @Unique private boolean vha$tickQuarantined;

    @Override public boolean vha$isTickQuarantined() { return this.vha$tickQuarantined; }
    @Override public void vha$setTickQuarantined(boolean q) { this.vha$tickQuarantined = q; }
}
