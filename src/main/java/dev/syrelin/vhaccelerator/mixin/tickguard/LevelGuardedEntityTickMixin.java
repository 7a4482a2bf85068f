/*
 * Sends every entity tick that the level runs inside guardEntityTick through TickCrashGuardSupport
 * instead of calling the consumer directly.
 */
package dev.syrelin.vhaccelerator.mixin.tickguard;

import dev.syrelin.vhaccelerator.bugfix.TickCrashGuardSupport;

import java.util.function.Consumer;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** Routes the level's guarded entity tick through the quarantine guard. */
@Mixin(Level.class)
public abstract class LevelGuardedEntityTickMixin {

    /**
     * Only the tick call itself is replaced. A failure the guard rethrows still reaches the level's
     * own crash handling around it.
     */
    @Redirect(method = "guardEntityTick",
            at = @At(value = "INVOKE", target = "Ljava/util/function/Consumer;accept(Ljava/lang/Object;)V"))
    private void vha$guardedEntityTick(Consumer<Entity> ticker, Object entity) {
        // The redirect matches the erased Consumer.accept(Object) call, so the argument arrives as
        // Object and is cast back to the entity the level passed in.
        TickCrashGuardSupport.runGuardedEntityTick(ticker, (Entity) entity);
    }
}
