/*
 * Passes each StorageManager that AE2 Things reads from NBT to Ae2ThingsDiskStrings.shareLoaded
 * right after it is built. @Pseudo and require = 0 let loading go on when that class or method is
 * absent, and nothing is injected in that case.
 */
package dev.syrelin.vhaccelerator.mixin.compat.ae2things;

import dev.syrelin.vhaccelerator.compat.ae2things.Ae2ThingsDiskStrings;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "io.github.projectet.ae2things.util.StorageManager", remap = false)
public abstract class StorageManagerLoadMixin {
	@Inject(
			method = "readNbt(Lnet/minecraft/nbt/CompoundTag;)Lio/github/projectet/ae2things/util/StorageManager;",
			at = @At("RETURN"),
			require = 0,
			remap = false)
	private static void vhaccelerator$shareDiskStrings(CallbackInfoReturnable<Object> callback) {
		// At RETURN the value is the fully read manager; it is typed as Object because the target
		// class is referenced only by name.
		Ae2ThingsDiskStrings.shareLoaded(callback.getReturnValue());
	}
}
