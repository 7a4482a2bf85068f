/*
 * Moves the PneumaticCraft programmable controller's event-bus registration from its constructor
 * to onLoad. The redirect turns every IEventBus.register call in the constructor into a no-op that
 * only counts the skip. The onLoad TAIL hook then registers the same instance, only when the level
 * check passes, and hands it to ModLeakCleanup. Controllers that never load, or load without a
 * qualifying level, stay off the bus.
 */
package dev.syrelin.vhaccelerator.mixin.compat.modleaks;

import dev.syrelin.vhaccelerator.compat.modleaks.ModLeakCleanup;
import dev.syrelin.vhaccelerator.compat.modleaks.ModLeakFixMetrics;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Stops PneumaticCraft programmable controller block entities from registering on
 * {@link MinecraftForge#EVENT_BUS} during construction; instead they register in
 * {@code onLoad} on the server side only, and the registration is tracked for cleanup.
 */
@Pseudo
@Mixin(targets = "me.desht.pneumaticcraft.common.block.entity.ProgrammableControllerBlockEntity", remap = false)
public final class PncProgrammableControllerLeakMixin {
    @Redirect(
        method = "<init>",
        at = @At(value = "INVOKE", target = "Lnet/minecraftforge/eventbus/api/IEventBus;register(Ljava/lang/Object;)V"),
        remap = false,
        require = 0
    )
    private void vha$skipPrematureEventBusRegister(IEventBus bus, Object listener) {
        // The bus and listener arguments are ignored, so nothing is registered here.
        ModLeakFixMetrics.recordPncControllerInitSkip();
    }

    @Inject(
        method = "onLoad()V",
        at = @At("TAIL"),
        remap = false,
        require = 0
    )
    private void vha$registerServerSideOnlyOnLoad(CallbackInfo ci) {
        // The cast through Object is needed because the mixin class does not extend BlockEntity;
        // at runtime this is the controller itself.
        if ((Object) this instanceof BlockEntity be) {
            Level level = be.m_58904_();
            if (level != null && !level.f_46443_) {
                MinecraftForge.EVENT_BUS.register(this);
                ModLeakCleanup.trackPncControllerServerRegistration(be);
            }
        }
    }
}
