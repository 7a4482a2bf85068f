/*
 * Takes over Varint21FrameDecoder.decode completely: every call hands the incoming buffer and
 * output list to VarIntSupport.decodeVarInt21Frame and then cancels, so the vanilla frame logic
 * never runs and the channel context goes unused.
 */
package dev.syrelin.vhaccelerator.mixin.entitynet;

import dev.syrelin.vhaccelerator.network.VarIntSupport;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;

import java.util.List;

import net.minecraft.network.Varint21FrameDecoder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Varint21FrameDecoder.class)
public abstract class Varint21FrameDecoderMixin {

    @Inject(method = "decode", at = @At("HEAD"), cancellable = true)
    private void vha$decodeWithoutAllocs(ChannelHandlerContext ctx, ByteBuf in, List<Object> out, CallbackInfo ci) {
        VarIntSupport.decodeVarInt21Frame(in, out);
        ci.cancel();
    }
}
