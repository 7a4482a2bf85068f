/*
 * Injects into ReloadableServerResources.loadResources so that every server reload listener passes
 * through ServerReloadObservation before the reload instance is built.
 */
package dev.syrelin.vhaccelerator.mixin;

import dev.syrelin.vhaccelerator.startup.ServerReloadObservation;

import java.util.List;

import net.minecraft.server.ReloadableServerResources;
import net.minecraft.server.packs.resources.PreparableReloadListener;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * This class lives directly in the mixin package, so the plugin's gate sends it to the
 * empty-package case and applies it only on a dedicated server.
 */
@Mixin(ReloadableServerResources.class)
public abstract class ReloadableServerResourcesStartupMixin {

	/**
	 * The list handed to the reload instance holds the vanilla listeners and those Forge added
	 * through AddReloadListenerEvent. Each one is wrapped for observation; with detailed timing off
	 * the list comes back unchanged.
	 */
	@ModifyArg(method = "loadResources",
			at = @At(value = "INVOKE", target = "Lnet/minecraft/server/packs/resources/SimpleReloadInstance;create(Lnet/minecraft/server/packs/resources/ResourceManager;Ljava/util/List;Ljava/util/concurrent/Executor;Ljava/util/concurrent/Executor;Ljava/util/concurrent/CompletableFuture;Z)Lnet/minecraft/server/packs/resources/ReloadInstance;"),
			index = 1)
	private static List<PreparableReloadListener> vhaccelerator$observeListeners(List<PreparableReloadListener> listeners) {
		// The returned list replaces argument index 1 of SimpleReloadInstance.create, the listener
		// list; the same list is passed as both arguments of wrap.
		return ServerReloadObservation.wrap(listeners, listeners);
	}
}
