package dev.syrelin.vhaccelerator.mixin.structgen;

import dev.syrelin.vhaccelerator.worldgen.UncheckedSectionWriter;

import net.minecraft.world.level.chunk.PalettedContainer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/** Exposes {@code PalettedContainer}'s private index-addressed set as the coordinate-addressed {@link UncheckedSectionWriter#vha$setUnchecked}, mapping coordinates to an index through the container's {@code Strategy}. */
@Mixin(PalettedContainer.class)
public abstract class PalettedContainerUncheckedSetMixin<T> implements UncheckedSectionWriter<T> {

    @Shadow
    @Final
    private PalettedContainer.Strategy f_188033_;

    /**
     * Mixin binds calls to the target's own method, so this body runs only if the shadow fails to
     * apply.
     */
    @Shadow
    private void m_63132_(int index, T value) {
        throw new AssertionError();
    }

    @Override
    public void vha$setUnchecked(int x, int y, int z, T value) {
        // The Strategy index is used without a bounds check here, so the caller must keep x, y and
        // z within the container.
        this.m_63132_(this.f_188033_.m_188145_(x, y, z), value);
    }

}
