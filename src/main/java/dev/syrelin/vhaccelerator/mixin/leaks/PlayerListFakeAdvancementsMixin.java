/*
 * Redirects PlayerList.getPlayerAdvancements for Forge FakePlayer instances to
 * FakePlayerAdvancementsCleanup.getOrCreate, passing this list, the server held in f_11195_ and
 * the player, and skips the vanilla lookup for them. Any other ServerPlayer, and a null argument,
 * falls through to the vanilla body unchanged.
 */
package dev.syrelin.vhaccelerator.mixin.leaks;

import dev.syrelin.vhaccelerator.leaks.FakePlayerAdvancementsCleanup;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraftforge.common.util.FakePlayer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PlayerList.class)
public abstract class PlayerListFakeAdvancementsMixin {

    @Shadow
    @Final
    private MinecraftServer f_11195_;

    @Inject(method = "getPlayerAdvancements", at = @At("HEAD"), cancellable = true)
    private void vhaccelerator$isolateFakePlayerAdvancements(ServerPlayer player, CallbackInfoReturnable<PlayerAdvancements> cir) {
        if (player instanceof FakePlayer) {
            // The cast through Object is needed because the mixin class is not a PlayerList at
            // compile time.
            cir.setReturnValue(FakePlayerAdvancementsCleanup.getOrCreate((PlayerList) (Object) this, f_11195_, player));
        }
    }
}
