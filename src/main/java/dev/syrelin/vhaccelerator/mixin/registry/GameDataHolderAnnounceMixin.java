/*
 * Tells ObjectHolderDispatch which registry's holders GameData.applyHolderLookups is applying. The
 * head injection announces the registry name and the return injection clears it, so the
 * announcement lasts only for that call. Both injections use require = 0, so Mixin applies this
 * class without error if the target method cannot be found.
 */
package dev.syrelin.vhaccelerator.mixin.registry;

import dev.syrelin.vhaccelerator.registry.ObjectHolderDispatch;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.GameData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Brackets {@code GameData.applyHolderLookups} with an announcement of the registry whose holders are being applied, cleared again when the lookup returns. */
@Mixin(value = GameData.class, remap = false)
public abstract class GameDataHolderAnnounceMixin {

    @Inject(
        method = "applyHolderLookups",
        at = @At("HEAD"),
        require = 0,
        remap = false
    )
    private static void vhaccelerator$announceHolderRegistry(ResourceLocation registryName, CallbackInfo ci) {
        ObjectHolderDispatch.announce(registryName);
    }

    @Inject(
        method = "applyHolderLookups",
        at = @At("RETURN"),
        require = 0,
        remap = false
    )
    private static void vhaccelerator$clearHolderAnnouncement(ResourceLocation registryName, CallbackInfo ci) {
        ObjectHolderDispatch.clearAnnouncement();
    }

}
