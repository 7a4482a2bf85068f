/*
 * Routes each listener call made by Architectury's EventFactory through ArchitecturyEventInvokers
 * instead of the reflective body it overwrites.
 */
package dev.syrelin.vhaccelerator.mixin.backport.modernfix.architectury;

import dev.syrelin.vhaccelerator.backport.modernfix.architectury.ArchitecturyEventInvokers;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Pseudo;

@Pseudo
@Mixin(targets = "dev.architectury.event.EventFactory", remap = false)
public abstract class ArchitecturyEventFactoryMixin {

    /**
     * @reason Delegate listener invocation to ArchitecturyEventInvokers.
     */
    @Overwrite
    private static Object invokeMethod(Object listener, Method method, Object[] args) throws Throwable {
        // Mixin merges this body into EventFactory, so lookup() is created with EventFactory as
        // its lookup class, not this mixin class.
        return ArchitecturyEventInvokers.invoke(MethodHandles.lookup(), listener, method, args);
    }
}
