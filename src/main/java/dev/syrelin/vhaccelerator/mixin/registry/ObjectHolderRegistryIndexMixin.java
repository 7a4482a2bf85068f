/*
 * Lets ObjectHolderDispatch follow each object-holder pass. Entering the pass hands it the
 * predicate, the handler loop is offered to it next, and each add or remove of a handler reports a
 * change. Because enter runs at the head, the dispatcher already holds the predicate when forEach
 * is called.
 */
package dev.syrelin.vhaccelerator.mixin.registry;

import dev.syrelin.vhaccelerator.registry.ObjectHolderDispatch;

import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ObjectHolderRegistry;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Routes object-holder application through {@link ObjectHolderDispatch}, falling back to plain iteration of the handler set when the dispatcher declines, and reports handler additions and removals. */
@Mixin(value = ObjectHolderRegistry.class, remap = false)
public abstract class ObjectHolderRegistryIndexMixin {

    @Inject(
        method = "applyObjectHolders(Ljava/util/function/Predicate;)V",
        at = @At("HEAD"),
        require = 0,
        remap = false
    )
    private static void vhaccelerator$enterHolderPass(Predicate<ResourceLocation> owned, CallbackInfo ci) {
        // Hands over the predicate that applyObjectHolders was called with, before that method's
        // handler loop runs.
        ObjectHolderDispatch.enter(owned);
    }

    @Redirect(
        method = "applyObjectHolders(Ljava/util/function/Predicate;)V",
        at = @At(
            value = "INVOKE",
            target = "Ljava/util/Set;forEach(Ljava/util/function/Consumer;)V",
            remap = false
        ),
        require = 0,
        remap = false
    )
    private static void vhaccelerator$forEachIndexed(Set<Consumer<Predicate<ResourceLocation>>> handlers, Consumer<Consumer<Predicate<ResourceLocation>>> body) {
        // A false result means the dispatcher did not run the handlers, so the set is iterated as
        // the unmodified method would; true skips that loop entirely.
        if (!ObjectHolderDispatch.forEach(handlers, body)) {
            handlers.forEach(body);
        }
    }

    @Inject(
        method = "addHandler",
        at = @At("HEAD"),
        require = 0,
        remap = false
    )
    private static void vhaccelerator$handlerAdded(Consumer<Predicate<ResourceLocation>> handler, CallbackInfo ci) {
        // Fires before the add, so a duplicate handler that leaves the set unchanged still reports
        // a change.
        ObjectHolderDispatch.mutated();
    }

    @Inject(
        method = "removeHandler",
        at = @At("HEAD"),
        require = 0,
        remap = false
    )
    private static void vhaccelerator$handlerRemoved(Consumer<Predicate<ResourceLocation>> handler, CallbackInfoReturnable<Boolean> cir) {
        // Fires before removeHandler decides its result, so removing a handler that is absent
        // still reports a change.
        ObjectHolderDispatch.mutated();
    }

}
