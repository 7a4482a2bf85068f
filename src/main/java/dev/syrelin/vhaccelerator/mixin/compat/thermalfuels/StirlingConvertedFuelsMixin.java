/*
 * Applies the same deferral to Thermal's Stirling fuel manager. createConvertedRecipes is
 * cancelled at HEAD when DeferredConvertedFuels records the recipe manager. The first
 * getConvertedFuels call replays the scan with that manager, wrapped in begin and end, before the
 * list is returned. clear calls discard on the tracker at its start.
 */
package dev.syrelin.vhaccelerator.mixin.compat.thermalfuels;

import dev.syrelin.vhaccelerator.compat.thermalfuels.DeferredConvertedFuels;
import dev.syrelin.vhaccelerator.compat.thermalfuels.ThermalConvertedFuels;

import java.util.List;

import net.minecraft.world.item.crafting.RecipeManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Defers Thermal's Stirling converted-fuel scan using
 * {@link DeferredConvertedFuels}; the owed scan runs when the converted
 * fuels are first read.
 */
@Pseudo
@Mixin(targets = "cofh.thermal.core.util.managers.dynamo.StirlingFuelManager", remap = false)
public abstract class StirlingConvertedFuelsMixin {

    /**
     * The tracker is per instance and final. It is null only until field initialization finishes,
     * which is why every hook checks it.
     */
    @Unique
    private final DeferredConvertedFuels<RecipeManager> vhaccelerator$deferred = new DeferredConvertedFuels<>();

    /**
     * The shadow lets the getter hook invoke the target's own scan. That invocation hits this
     * class's HEAD hook on createConvertedRecipes again.
     */
    @Shadow(remap = false)
    protected abstract void createConvertedRecipes(RecipeManager recipeManager);

    @Inject(method = "createConvertedRecipes(Lnet/minecraft/world/item/crafting/RecipeManager;)V",
            at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void vhaccelerator$deferScan(RecipeManager recipeManager, CallbackInfo callback) {
        // The active check is keyed by this mixin's class name, and the "Stirling" label only
        // names the manager in the deferred report. If the check fails or tryDefer refuses, the
        // scan proceeds normally.
        if (vhaccelerator$deferred != null
                && ThermalConvertedFuels.active("dev.syrelin.vhaccelerator.mixin.compat.thermalfuels.StirlingConvertedFuelsMixin")
                && vhaccelerator$deferred.tryDefer(recipeManager)) {
            ThermalConvertedFuels.deferred("dev.syrelin.vhaccelerator.mixin.compat.thermalfuels.StirlingConvertedFuelsMixin", "Stirling");
            callback.cancel();
        }
    }

    @Inject(method = "clear()V", at = @At("HEAD"), require = 0, remap = false)
    private void vhaccelerator$dropOwedScan(CallbackInfo callback) {
        if (vhaccelerator$deferred != null) {
            // This call is made at the HEAD of clear, ahead of the manager's own reset.
            vhaccelerator$deferred.discard();
        }
    }

    @Inject(method = "getConvertedFuels()Ljava/util/List;", at = @At("HEAD"), require = 0, remap = false)
    private void vhaccelerator$scanOnFirstRead(CallbackInfoReturnable<List<?>> callback) {
        if (vhaccelerator$deferred == null) {
            return;
        }
        // Null from begin means nothing is owed, so the getter body runs as usual.
        RecipeManager owed = vhaccelerator$deferred.begin();
        if (owed == null) {
            return;
        }
        try {
            // Run the owed scan before the list is returned.
            createConvertedRecipes(owed);
        } finally {
            // Because this sits in finally, the tracker always leaves the begin state, even when
            // the replayed scan fails.
            vhaccelerator$deferred.end();
        }
    }
}
