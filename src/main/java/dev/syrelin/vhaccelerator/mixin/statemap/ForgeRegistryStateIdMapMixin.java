package dev.syrelin.vhaccelerator.mixin.statemap;

import dev.syrelin.vhaccelerator.registry.StateIdMapPresize;

import net.minecraftforge.registries.ForgeRegistry;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Hands every registry to {@link StateIdMapPresize} at the head of Forge's {@code bake}, so the block-state {@link net.minecraft.core.IdMapper IdMapper} can be presized before the block registry is baked. */
@Mixin(value = ForgeRegistry.class, remap = false)
public abstract class ForgeRegistryStateIdMapMixin {

    /**
     * Runs for every registry's bake; StateIdMapPresize chooses which one to act on. require = 0
     * lets loading continue if bake is not matched.
     */
    @Inject(
        method = "bake",
        at = @At("HEAD"),
        require = 0
    )
    private void vhaccelerator$sizeStateIdMap(CallbackInfo ci) {
        // The Object cast is needed because the compiler does not see this mixin class as a
        // ForgeRegistry.
        StateIdMapPresize.beforeBlockBake((ForgeRegistry<?>) (Object) this);
    }

}
