/*
 * Short-circuits Entity.collide: when m_82556_ of the requested movement vector is exactly 0.0,
 * counts the event in EntityAndNetworkMetrics and returns that same vector without running the
 * vanilla body; any other vector takes the normal path.
 */
package dev.syrelin.vhaccelerator.mixin.entitynet;

import dev.syrelin.vhaccelerator.network.EntityAndNetworkMetrics;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class EntityZeroCollideMixin {

    @Inject(method = "collide", at = @At("HEAD"), cancellable = true)
    private void vha$skipZeroVelocityCollide(Vec3 vec, CallbackInfoReturnable<Vec3> cir) {
        if (vec.m_82556_() == 0.0D) {
            EntityAndNetworkMetrics.recordZeroCollideElided();
            cir.setReturnValue(vec);
        }
    }
}
