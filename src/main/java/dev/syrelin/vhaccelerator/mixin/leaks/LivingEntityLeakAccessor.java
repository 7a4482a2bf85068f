/*
 * Exposes LivingEntity's brain field for reading, and its nullable lastHurtByMob and
 * lastHurtByPlayer fields for reading and writing. The generated setters assign the fields
 * directly, so callers can set them to null without going through LivingEntity's own methods.
 */
package dev.syrelin.vhaccelerator.mixin.leaks;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(LivingEntity.class)
public interface LivingEntityLeakAccessor {

    @Accessor("brain")
    Brain<?> vhaccelerator$getBrain();

    @Accessor("lastHurtByMob")
    @Nullable
    LivingEntity vhaccelerator$getLastHurtByMob();

    @Accessor("lastHurtByMob")
    void vhaccelerator$setLastHurtByMob(@Nullable LivingEntity mob);

    @Accessor("lastHurtByPlayer")
    @Nullable
    Player vhaccelerator$getLastHurtByPlayer();

    @Accessor("lastHurtByPlayer")
    void vhaccelerator$setLastHurtByPlayer(@Nullable Player player);
}
