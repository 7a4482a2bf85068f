/*
 * Marks Forge's server-starting and server-started lifecycle points. handleServerStarting gets a
 * checkpoint at entry. handleServerStarted gets a mark at entry, and its event post is wrapped so
 * StartupRecorder is told when posting has finished.
 */
package dev.syrelin.vhaccelerator.mixin;

import dev.syrelin.vhaccelerator.startup.ServerLaunchTimer;
import dev.syrelin.vhaccelerator.startup.StartupRecorder;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ServerLifecycleHooks.class, remap = false)
public abstract class ServerLifecycleStartupMixin {

	@Inject(method = "handleServerStarted", at = @At("HEAD"))
	private static void vhaccelerator$started(CallbackInfo callback) {
		ServerLaunchTimer.markStartedEmission();
	}

	/**
	 * This replaces each IEventBus.post call inside handleServerStarted. The bus result passes
	 * through unchanged. The finally block runs startedReturned whether the listeners return
	 * normally or throw.
	 */
	@Redirect(method = "handleServerStarted",
			at = @At(value = "INVOKE", target = "Lnet/minecraftforge/eventbus/api/IEventBus;post(Lnet/minecraftforge/eventbus/api/Event;)Z"))
	private static boolean vhaccelerator$post(IEventBus bus, Event event) {
		try {
			return bus.post(event);
		} finally {
			StartupRecorder.startedReturned();
		}
	}

	@Inject(method = "handleServerStarting", at = @At("HEAD"))
	private static void vhaccelerator$starting(CallbackInfoReturnable<Boolean> callback) {
		ServerLaunchTimer.checkpoint("server_starting", "hook:ServerLifecycleHooks.handleServerStarting HEAD");
	}
}
