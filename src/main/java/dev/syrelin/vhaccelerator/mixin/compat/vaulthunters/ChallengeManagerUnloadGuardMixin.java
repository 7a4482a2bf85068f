/*
 * Mixin into ChallengeManager that adds two checks through VaultChallengeUnloadGuard. onAttach is
 * cancelled when shouldRejectAttach refuses the world, the same check ChallengeData.add uses.
 * Inside registerEvents, the ServerTickEvent.register call is intercepted so the listener is
 * wrapped by wrapServerTickListener, together with this manager and the world, before it is
 * registered.
 */
package dev.syrelin.vhaccelerator.mixin.compat.vaulthunters;

import dev.syrelin.vhaccelerator.compat.vaulthunters.VaultChallengeUnloadGuard;

import iskallia.vault.core.event.Event;
import iskallia.vault.core.event.common.ServerTickEvent;
import iskallia.vault.core.vault.challenge.base.ChallengeManager;

import java.util.function.Consumer;

import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.TickEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ChallengeManager.class, remap = false)
public abstract class ChallengeManagerUnloadGuardMixin {
    @Inject(method = "onAttach", at = @At("HEAD"), cancellable = true, require = 0)
    private void vhaccelerator$guardAttachToInactiveWorld(ServerLevel world, CallbackInfo ci) {
        if (VaultChallengeUnloadGuard.shouldRejectAttach(world, (ChallengeManager) (Object) this)) {
            ci.cancel();
        }
    }

    /**
     * Replaces every matching register call in registerEvents; the trailing ServerLevel parameter
     * is registerEvents' own argument, which Mixin appends to a redirect handler.
     */
    @Redirect(
            method = "registerEvents",
            at = @At(
                    value = "INVOKE",
                    target = "Liskallia/vault/core/event/common/ServerTickEvent;register(Ljava/lang/Object;Ljava/util/function/Consumer;)Liskallia/vault/core/event/Event;"
            ),
            require = 0
    )
    private Event<ServerTickEvent, TickEvent.ServerTickEvent> vhaccelerator$guardServerTickDispatch(
            ServerTickEvent serverTickEvent,
            Object reference,
            Consumer<TickEvent.ServerTickEvent> listener,
            ServerLevel world
    ) {
        // Only the listener is swapped; the event instance and reference reach register as they
        // came.
        Consumer<TickEvent.ServerTickEvent> guarded = VaultChallengeUnloadGuard.wrapServerTickListener(
                (ChallengeManager) (Object) this,
                world,
                listener
        );
        // Returning register's result keeps the value registerEvents receives the same as without
        // the redirect.
        return serverTickEvent.register(reference, guarded);
    }
}
