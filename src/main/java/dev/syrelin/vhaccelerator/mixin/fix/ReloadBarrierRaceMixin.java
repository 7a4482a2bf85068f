/*
 * Replaces the listener set that SimpleReloadInstance's constructor stores in f_10801_ with the
 * set returned by ReloadBarrierSet.copyOf, built from the set the vanilla constructor computed.
 */
package dev.syrelin.vhaccelerator.mixin.fix;

import dev.syrelin.vhaccelerator.backport.fix.ReloadBarrierSet;

import java.util.Set;

import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.SimpleReloadInstance;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(SimpleReloadInstance.class)
abstract class ReloadBarrierRaceMixin {

    @Shadow @Final @Mutable
    Set<PreparableReloadListener> f_10801_;

    @Redirect(method = "<init>",
              at = @At(value = "FIELD",
                       target = "Lnet/minecraft/server/packs/resources/SimpleReloadInstance;preparingListeners:Ljava/util/Set;",
                       opcode = Opcodes.PUTFIELD),
              require = 1)
    private void vha$storeConcurrentListenerSet(SimpleReloadInstance<?> owner, Set<PreparableReloadListener> vanillaSet) {
        this.f_10801_ = ReloadBarrierSet.copyOf(vanillaSet);
    }
}
