/*
 * Once ServerSelectionList's static initializer finishes, swaps its shared pinger thread pool for
 * one built by FastIpPingSupport, but only when that support is enabled. The new pool reuses the
 * old pool's thread factory, and the old pool is shut down after the swap.
 */
package dev.syrelin.vhaccelerator.mixin.client.network;

import dev.syrelin.vhaccelerator.client.network.FastIpPingSupport;

import java.util.concurrent.ThreadPoolExecutor;

import net.minecraft.client.gui.screens.multiplayer.ServerSelectionList;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerSelectionList.class)
public final class ServerSelectionListPingerPoolMixin {
	@Shadow
	@Final
	@Mutable
	static ThreadPoolExecutor f_99757_;     // THREAD_POOL

	@Inject(method = "<clinit>", at = @At("TAIL"))
	private static void vha$upgradePingerPool(CallbackInfo ci) {
		if (!FastIpPingSupport.isEnabled()) return;

		ThreadPoolExecutor original = f_99757_;
		// If the initializer left the field unset there is no factory to reuse, so the field is
		// left as it is.
		if (original == null) return;
		// Passing the original thread factory means threads in the new pool are made the same way
		// as the old pool's.
		f_99757_ = FastIpPingSupport.createScalingPingerPool(original.getThreadFactory());
		// The field already points at the new pool, so shutting the old one down only interrupts
		// its threads and discards any queued tasks.
		original.shutdownNow();
	}
}
