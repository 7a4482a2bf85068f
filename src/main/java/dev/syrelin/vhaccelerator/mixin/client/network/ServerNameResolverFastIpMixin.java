/*
 * Replaces the address resolver and redirect handler held by each ServerNameResolver with the
 * objects returned by FastIpPingSupport, once the constructor has finished.
 */
package dev.syrelin.vhaccelerator.mixin.client.network;

import dev.syrelin.vhaccelerator.client.network.FastIpPingSupport;

import net.minecraft.client.multiplayer.resolver.ServerAddressResolver;
import net.minecraft.client.multiplayer.resolver.ServerNameResolver;
import net.minecraft.client.multiplayer.resolver.ServerRedirectHandler;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerNameResolver.class)
public final class ServerNameResolverFastIpMixin {
	@Shadow
	@Final
	@Mutable
	private ServerAddressResolver f_171882_;

	@Shadow
	@Final
	@Mutable
	private ServerRedirectHandler f_171883_;

	/**
	 * Runs at TAIL so both fields already hold the values the constructor set; each is passed to
	 * its wrapper and replaced by the result, so later lookups go through the returned objects.
	 */
	@Inject(method = "<init>", at = @At("TAIL"))
	private void vha$wrapResolverAndRedirect(CallbackInfo ci) {
		f_171882_ = FastIpPingSupport.wrapResolver(f_171882_);
		f_171883_ = FastIpPingSupport.wrapRedirectHandler(f_171883_);
	}
}
