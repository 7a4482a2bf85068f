/*
 * Reads and writes PlayerAdvancements' player field directly. The setter accepts null, which lets
 * callers detach a ServerPlayer from an advancements object.
 */
package dev.syrelin.vhaccelerator.mixin.leaks;

import javax.annotation.Nullable;

import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(PlayerAdvancements.class)
public interface PlayerAdvancementsAccessor {

    @Accessor("player")
    @Nullable
    ServerPlayer vhaccelerator$getPlayer();

    @Accessor("player")
    void vhaccelerator$setPlayer(@Nullable ServerPlayer player);
}
