/*
 * Wraps the three ModLoader phases that ServerModLoader.load calls (gathering, loading and
 * finishing) in separate timing spans. Each redirect forwards its arguments to the real call
 * unchanged and opens a span before it. In a finally block it ends the span with any thrown
 * failure and then records a barrier checkpoint. StartupRecorder is notified before loading starts
 * and after finishing succeeds.
 */
package dev.syrelin.vhaccelerator.mixin;

import dev.syrelin.vhaccelerator.startup.ServerLaunchTimer;
import dev.syrelin.vhaccelerator.startup.ServerStartupReport;
import dev.syrelin.vhaccelerator.startup.StartupRecorder;

import java.util.concurrent.Executor;

import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.ModWorkManager;
import net.minecraftforge.server.loading.ServerModLoader;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = ServerModLoader.class, remap = false)
public abstract class ServerModLoaderStartupMixin {

	@Redirect(method = "load",
			at = @At(value = "INVOKE", target = "Lnet/minecraftforge/fml/ModLoader;gatherAndInitializeMods(Lnet/minecraftforge/fml/ModWorkManager$DrivenExecutor;Ljava/util/concurrent/Executor;Ljava/lang/Runnable;)V"))
	private static void vhaccelerator$gather(
			ModLoader loader,
			ModWorkManager.DrivenExecutor sync,
			Executor parallel,
			Runnable periodic) {
		ServerLaunchTimer.checkpoint(
			"registry_start",
			"proxy:before Forge gather; includes construction and registries");
		ServerStartupReport.Span span = ServerLaunchTimer.beginSpan(
			"forge.gather_construction_registry",
			null,
			null,
			null);
		// failed stays null on success. A RuntimeException or Error is captured so endSpan can
		// record it, then rethrown unchanged so load sees the same failure. No checked exception
		// can pass here, because the redirect method declares none.
		Throwable failed = null;
		try {
			loader.gatherAndInitializeMods(sync, parallel, periodic);
		} catch (RuntimeException | Error failure) {
			failed = failure;
			throw failure;
		} finally {
			ServerLaunchTimer.endSpan(span, failed);
			// The end checkpoint sits in finally, so it is recorded after the span closes even
			// when gathering fails.
			ServerLaunchTimer.checkpoint(
				"registry_end",
				"proxy:after Forge gather; includes construction and registries");
		}
	}

	@Redirect(method = "load",
			at = @At(value = "INVOKE", target = "Lnet/minecraftforge/fml/ModLoader;loadMods(Lnet/minecraftforge/fml/ModWorkManager$DrivenExecutor;Ljava/util/concurrent/Executor;Ljava/lang/Runnable;)V"))
	private static void vhaccelerator$load(
			ModLoader loader,
			ModWorkManager.DrivenExecutor sync,
			Executor parallel,
			Runnable periodic) {
		// This is called before the span begins, so its work is outside the
		// forge.load_common_sided_setup timing.
		StartupRecorder.beforeModLoading();
		ServerStartupReport.Span span = ServerLaunchTimer.beginSpan(
			"forge.load_common_sided_setup",
			null,
			null,
			null);
		Throwable failed = null;
		try {
			loader.loadMods(sync, parallel, periodic);
		} catch (RuntimeException | Error failure) {
			failed = failure;
			throw failure;
		} finally {
			ServerLaunchTimer.endSpan(span, failed);
			ServerLaunchTimer.checkpoint("setup_barrier", "hook:ModLoader.loadMods returned");
		}
	}

	@Redirect(method = "load",
			at = @At(value = "INVOKE", target = "Lnet/minecraftforge/fml/ModLoader;finishMods(Lnet/minecraftforge/fml/ModWorkManager$DrivenExecutor;Ljava/util/concurrent/Executor;Ljava/lang/Runnable;)V"))
	private static void vhaccelerator$finish(
			ModLoader loader,
			ModWorkManager.DrivenExecutor sync,
			Executor parallel,
			Runnable periodic) {
		ServerStartupReport.Span span = ServerLaunchTimer.beginSpan(
			"forge.load_completion",
			null,
			null,
			null);
		Throwable failed = null;
		try {
			loader.finishMods(sync, parallel, periodic);
			// This runs only when finishMods returns normally, and inside the span, so its cost
			// counts toward forge.load_completion. DedicatedServerStartupMixin also calls
			// beforeServerInit at the head of initServer.
			StartupRecorder.beforeServerInit();
		} catch (RuntimeException | Error failure) {
			failed = failure;
			throw failure;
		} finally {
			ServerLaunchTimer.endSpan(span, failed);
			ServerLaunchTimer.checkpoint("load_completion_barrier", "hook:ModLoader.finishMods returned");
		}
	}
}
