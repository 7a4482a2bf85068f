/*
 * Times world startup on MinecraftServer with three spans held in instance fields. loadLevel gets
 * the outer span. createLevels and prepareLevels each get a span that receives the loadLevel
 * span's id as the second beginSpan argument. Each HEAD hook opens a span, and each RETURN hook
 * ends it with no failure and clears its field. The id link is present only when the other two
 * methods run while the loadLevel span is open; otherwise null is passed.
 */
package dev.syrelin.vhaccelerator.mixin;

import dev.syrelin.vhaccelerator.startup.ServerLaunchTimer;
import dev.syrelin.vhaccelerator.startup.ServerStartupReport;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MinecraftServer.class)
public abstract class ServerWorldStartupProfilerMixin {

	@Unique
	private ServerStartupReport.Span vhaccelerator$levelLoad;

	@Unique
	private ServerStartupReport.Span vhaccelerator$levelConstruction;

	@Unique
	private ServerStartupReport.Span vhaccelerator$spawn;

	@Inject(method = "loadLevel", at = @At("HEAD"))
	private void vhaccelerator$loadStart(CallbackInfo callback) {
		vhaccelerator$levelLoad =
				ServerLaunchTimer.beginSpan("level.load", null, null, null);
	}

	@Inject(method = "loadLevel", at = @At("RETURN"))
	private void vhaccelerator$loadEnd(CallbackInfo callback) {
		// Failures are never reported here. RETURN hooks are skipped when loadLevel throws, which
		// leaves the span open and the field set.
		ServerLaunchTimer.endSpan(vhaccelerator$levelLoad, null);
		vhaccelerator$levelLoad = null;
	}

	@Inject(method = "createLevels", at = @At("HEAD"))
	private void vhaccelerator$levelsStart(CallbackInfo callback) {
		ServerLaunchTimer.checkpoint("level_construction", "hook:MinecraftServer.createLevels HEAD");
		// The outer span's id is read only when that span is open, which avoids a null dereference
		// when createLevels runs outside loadLevel.
		vhaccelerator$levelConstruction =
				ServerLaunchTimer.beginSpan(
					"level.construction",
					vhaccelerator$levelLoad == null ? null : vhaccelerator$levelLoad.id(),
					null,
					null);
	}

	@Inject(method = "createLevels", at = @At("RETURN"))
	private void vhaccelerator$levelsEnd(CallbackInfo callback) {
		ServerLaunchTimer.endSpan(vhaccelerator$levelConstruction, null);
		vhaccelerator$levelConstruction = null;
	}

	@Inject(method = "prepareLevels", at = @At("HEAD"))
	private void vhaccelerator$spawnStart(CallbackInfo callback) {
		ServerLaunchTimer.checkpoint("spawn_preparation", "hook:MinecraftServer.prepareLevels HEAD");
		// This uses the same null guard as the construction span, so spawn preparation is linked
		// to the loadLevel span only while that span is open.
		vhaccelerator$spawn =
				ServerLaunchTimer.beginSpan(
					"spawn.preparation",
					vhaccelerator$levelLoad == null ? null : vhaccelerator$levelLoad.id(),
					null,
					null);
	}

	@Inject(method = "prepareLevels", at = @At("RETURN"))
	private void vhaccelerator$spawnEnd(CallbackInfo callback) {
		ServerLaunchTimer.endSpan(vhaccelerator$spawn, null);
		vhaccelerator$spawn = null;
	}
}
