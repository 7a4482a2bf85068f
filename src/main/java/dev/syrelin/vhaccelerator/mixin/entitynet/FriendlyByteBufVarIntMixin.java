/*
 * Replaces FriendlyByteBuf's var-int size calculation and var-int writer with the VarIntSupport
 * versions, and first flags each path as active in EntityAndNetworkMetrics. Both injections cancel
 * unconditionally, so the vanilla bodies never run and every call goes through VarIntSupport.
 */
package dev.syrelin.vhaccelerator.mixin.entitynet;

import dev.syrelin.vhaccelerator.network.EntityAndNetworkMetrics;
import dev.syrelin.vhaccelerator.network.VarIntSupport;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.FriendlyByteBuf;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(FriendlyByteBuf.class)
public abstract class FriendlyByteBufVarIntMixin {

    @Inject(method = "getVarIntSize", at = @At("HEAD"), cancellable = true)
    private static void vha$lookupVarIntSize(int value, CallbackInfoReturnable<Integer> cir) {
        EntityAndNetworkMetrics.markVarIntSizeActive();
        cir.setReturnValue(VarIntSupport.getVarIntSize(value));
    }

    @Inject(method = "writeVarInt", at = @At("HEAD"), cancellable = true)
    private void vha$fastWriteVarInt(int value, CallbackInfoReturnable<FriendlyByteBuf> cir) {
        EntityAndNetworkMetrics.markVarIntWriteActive();
        // The double cast through Object lets the mixin treat itself as the target buffer.
        // Returning this keeps writeVarInt's chaining contract for callers that use the returned
        // buffer.
        VarIntSupport.writeVarInt((ByteBuf) (Object) this, value);
        cir.setReturnValue((FriendlyByteBuf) (Object) this);
    }
}
