/*
 * Reports Selene dynamic-pack work to StartupWorkObserver, with the pack instance as the context
 * for every enter call. The two registration methods are bracketed by enter at HEAD and exit at
 * RETURN. The two resource-adding methods start with enter but end with generated, which receives
 * the added byte array. On those paths generated takes the place of exit and also carries the
 * payload.
 */
package dev.syrelin.vhaccelerator.mixin.compat.startup.selene;

import dev.syrelin.vhaccelerator.startup.StartupWorkObserver;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Observes Selene dynamic resource pack registration and the resources it
 * generates at runtime.
 */
@Pseudo
@Mixin(targets = "net.mehvahdjukaar.selene.resourcepack.DynamicResourcePack", remap = false)
public abstract class SeleneResourceObserverMixin {
    @Inject(method = "registerPack(Lnet/minecraftforge/eventbus/api/IEventBus;)V",
            at = @At("HEAD"), require = 0)
    private void vha$observeStart0(CallbackInfo ci) {
        StartupWorkObserver.enter("selene.pack.register.listener", this);
    }

    @Inject(method = "registerPack(Lnet/minecraftforge/eventbus/api/IEventBus;)V",
            at = @At("RETURN"), require = 0)
    private void vha$observeEnd0(CallbackInfo ci) {
        StartupWorkObserver.exit("selene.pack.register.listener");
    }

    @Inject(method = "register(Lnet/minecraftforge/event/AddPackFindersEvent;)V",
            at = @At("HEAD"), require = 0)
    private void vha$observeStart1(CallbackInfo ci) {
        StartupWorkObserver.enter("selene.pack.register.finder", this);
    }

    @Inject(method = "register(Lnet/minecraftforge/event/AddPackFindersEvent;)V",
            at = @At("RETURN"), require = 0)
    private void vha$observeEnd1(CallbackInfo ci) {
        StartupWorkObserver.exit("selene.pack.register.finder");
    }

    /**
     * The id and name parameters are declared only to match the target descriptor, and only the
     * bytes reach the observer.
     */
    @Inject(method = "addBytes(Lnet/minecraft/resources/ResourceLocation;[B)V",
            at = @At("HEAD"), require = 0)
    private void vha$observeStart2(ResourceLocation id, byte[] bytes, CallbackInfo ci) {
        StartupWorkObserver.enter("selene.resource.generated", this);
    }

    @Inject(method = "addBytes(Lnet/minecraft/resources/ResourceLocation;[B)V",
            at = @At("RETURN"), require = 0)
    private void vha$observeEnd2(ResourceLocation id, byte[] bytes, CallbackInfo ci) {
        // This call uses the same label as the HEAD enter call, which is how this end is paired
        // with that start.
        StartupWorkObserver.generated("selene.resource.generated", bytes);
    }

    @Inject(method = "addRootResource(Ljava/lang/String;[B)V",
            at = @At("HEAD"), require = 0)
    private void vha$observeStart3(String name, byte[] bytes, CallbackInfo ci) {
        StartupWorkObserver.enter("selene.root.generated", this);
    }

    @Inject(method = "addRootResource(Ljava/lang/String;[B)V",
            at = @At("RETURN"), require = 0)
    private void vha$observeEnd3(String name, byte[] bytes, CallbackInfo ci) {
        // Root resources have their own label, so they are counted apart from addBytes output.
        StartupWorkObserver.generated("selene.root.generated", bytes);
    }
}
