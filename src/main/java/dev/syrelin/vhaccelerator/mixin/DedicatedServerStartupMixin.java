/*
 * Times the dedicated server's initServer call. The entry hook records a checkpoint, notifies
 * StartupRecorder and opens a span. A second hook marks the point where the completion-message
 * constant is loaded. The return hook closes the same span. The field carries the span from the
 * entry hook to the return hook of one call.
 */
package dev.syrelin.vhaccelerator.mixin;

import dev.syrelin.vhaccelerator.startup.ServerLaunchTimer;
import dev.syrelin.vhaccelerator.startup.ServerStartupReport;
import dev.syrelin.vhaccelerator.startup.StartupRecorder;

import net.minecraft.server.dedicated.DedicatedServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(DedicatedServer.class)
public abstract class DedicatedServerStartupMixin {

	@Unique
	private ServerStartupReport.Span vhaccelerator$initialization;

	@Inject(method = "initServer", at = @At("HEAD"))
	private void vhaccelerator$initializationStart(CallbackInfoReturnable<Boolean> callback) {
		ServerLaunchTimer.checkpoint("dedicated_initialization", "hook:DedicatedServer.initServer HEAD");
		StartupRecorder.beforeServerInit();
		// The span is kept in a field because the RETURN hook is a separate method. That hook
		// clears the field once the span is ended.
		vhaccelerator$initialization =
				ServerLaunchTimer.beginSpan("dedicated.initialization", null, null, null);
	}

	/**
	 * This anchors on the load of the completion-message string inside initServer, so markDone
	 * fires there rather than at method exit.
	 */
	@Inject(method = "initServer",
			at = @At(value = "CONSTANT", args = "stringValue=Done ({})! For help, type \"help\""))
	private void vhaccelerator$done(CallbackInfoReturnable<Boolean> callback) {
		ServerLaunchTimer.markDone();
	}

	@Inject(method = "initServer", at = @At("RETURN"))
	private void vhaccelerator$initializationEnd(CallbackInfoReturnable<Boolean> callback) {
		// A false return from initServer is recorded as a failure by passing a new
		// IllegalStateException; true passes null. RETURN hooks do not run when initServer throws,
		// so in that case the span stays open.
		ServerLaunchTimer.endSpan(vhaccelerator$initialization,
			callback.getReturnValue() ? null : new IllegalStateException("initialization rejected"));
		vhaccelerator$initialization = null;
	}
}
