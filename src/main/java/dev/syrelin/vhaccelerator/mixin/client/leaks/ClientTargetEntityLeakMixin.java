/*
 * At the end of Minecraft.clearLevel, sets the f_91076_ entity and f_91077_ hit-result fields to
 * null, recording a metric only when at least one of them held a value. The CoreLeakFixMetrics
 * summary is logged under the client_clear_level tag on every call, whether or not anything was
 * cleared.
 */
package dev.syrelin.vhaccelerator.mixin.client.leaks;

import dev.syrelin.vhaccelerator.VHAccelerator;
import dev.syrelin.vhaccelerator.leaks.CoreLeakFixMetrics;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Ensure client target references are wiped when the loaded level is torn down.
 */
@Mixin(Minecraft.class)
public abstract class ClientTargetEntityLeakMixin {
    @Shadow
    @Nullable
    public Entity f_91076_;

    @Shadow
    @Nullable
    public HitResult f_91077_;

    /**
     * TAIL placement runs after the vanilla teardown, so any value that teardown left in either
     * field is also removed.
     */
    @Inject(method = "clearLevel(Lnet/minecraft/client/gui/screens/Screen;)V", at = @At("TAIL"))
    private void vhaccelerator$clearTargetEntityReferences(Screen progressScreen, CallbackInfo ci) {
        if (this.f_91076_ != null || this.f_91077_ != null) {
            this.f_91076_ = null;
            this.f_91077_ = null;
            CoreLeakFixMetrics.recordClientTargetCleared();
        }
        CoreLeakFixMetrics.logSummary(VHAccelerator.LOGGER, "client_clear_level");
    }
}
