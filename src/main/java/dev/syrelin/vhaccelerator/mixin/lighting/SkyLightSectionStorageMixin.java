/*
 * Changes how sky light sources are queued, layered on the packed section storage. While
 * onNodeRemoved runs, each section passed to queueAddSource is marked as promoted by that removal;
 * queueRemoveSource or a later add from elsewhere drops the mark. After the parent
 * markNewInconsistencies, queued additions in f_75862_ whose layer is already all full light are
 * registered at once and dropped, when marked or on the client; on the client, queued removals in
 * f_75863_ are dropped while the layer above stays full light. On the client, createDataLayer can
 * also hand back a full light layer for a section whose upper neighbour passes m_75890_.
 */
package dev.syrelin.vhaccelerator.mixin.lighting;

import dev.syrelin.vhaccelerator.lighting.LightDataLayers;
import dev.syrelin.vhaccelerator.lighting.LightSectionStorageAccess;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.lighting.LayerLightEngine;
import net.minecraft.world.level.lighting.LayerLightSectionStorage;
import net.minecraft.world.level.lighting.SkyLightSectionStorage;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SkyLightSectionStorage.class)
public abstract class SkyLightSectionStorageMixin extends LayerLightSectionStorage {
    @Shadow @Final private LongSet f_75861_;
    @Shadow @Final private LongSet f_75862_;
    @Shadow @Final private LongSet f_75863_;
    @Shadow @Final private LongSet f_75864_;

    /**
     * Sections queued as sources from inside onNodeRemoved; cleared after every sky pass of
     * markNewInconsistencies.
     */
    @Unique private final LongSet vhaccelerator$removedTopPromotions = new LongOpenHashSet();
    /**
     * Set at the head of onNodeRemoved and cleared at its return.
     */
    @Unique private boolean vhaccelerator$inOnNodeRemoved;

    @Shadow
    protected abstract boolean m_75892_(long sectionPos);

    @Shadow
    protected abstract boolean m_75890_(long sectionPos);

    protected SkyLightSectionStorageMixin() {
        // Present only because the class extends LayerLightSectionStorage and must call a super
        // constructor to compile.
        super(null, null, null);
    }

    @Inject(method = "onNodeRemoved", at = @At("HEAD"))
    private void vhaccelerator$enterOnNodeRemoved(long sectionPos, CallbackInfo ci) {
        this.vhaccelerator$inOnNodeRemoved = true;
        // When the section's column from m_123240_ is not in f_75864_, the section is dropped from
        // f_75861_, f_75862_ and the promotion set before the original method runs.
        long column = SectionPos.m_123240_(sectionPos);
        if (!this.f_75864_.contains(column)) {
            this.f_75861_.remove(sectionPos);
            this.f_75862_.remove(sectionPos);
            this.vhaccelerator$removedTopPromotions.remove(sectionPos);
        }
    }

    @Inject(method = "onNodeRemoved", at = @At("RETURN"))
    private void vhaccelerator$exitOnNodeRemoved(long sectionPos, CallbackInfo ci) {
        this.vhaccelerator$inOnNodeRemoved = false;
    }

    @Inject(method = "queueAddSource", at = @At("HEAD"))
    private void vhaccelerator$trackAddSourceOrigin(long sectionPos, CallbackInfo ci) {
        // An add inside onNodeRemoved marks the section; an add from anywhere else clears the
        // mark, so only the latest origin counts.
        if (this.vhaccelerator$inOnNodeRemoved) {
            this.vhaccelerator$removedTopPromotions.add(sectionPos);
        } else {
            this.vhaccelerator$removedTopPromotions.remove(sectionPos);
        }
    }

    @Inject(method = "queueRemoveSource", at = @At("HEAD"))
    private void vhaccelerator$untrackRemovedSource(long sectionPos, CallbackInfo ci) {
        this.vhaccelerator$removedTopPromotions.remove(sectionPos);
    }

    @Inject(method = "createDataLayer", at = @At("RETURN"), cancellable = true)
    private void vhaccelerator$initClientAboveTopLayerFullSky(long sectionPos, CallbackInfoReturnable<DataLayer> cir) {
        DataLayer returned = cir.getReturnValue();
        // Only a non-null layer for which m_62575_() is true is considered for replacement.
        if (returned == null || !returned.m_62575_()) {
            return;
        }
        if (!((LightSectionStorageAccess) this).vhaccelerator$isClientLightStorage()) {
            return;
        }
        // Sections with queued data keep the layer created for them.
        if (this.f_75735_.get(sectionPos) != null) {
            return;
        }
        // Further requires m_75892_ to hold for the section.
        if (!this.m_75892_(sectionPos)) {
            return;
        }
        long above = SectionPos.m_123191_(sectionPos, Direction.UP);
        if (this.m_75890_(above)) {
            // A client section with no queued data, passing m_75892_ and with m_75890_ true above,
            // gets the layer from fullLightLayer() instead.
            cir.setReturnValue(LightDataLayers.fullLightLayer());
        }
    }

    @Inject(
        method = "markNewInconsistencies",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/lighting/LayerLightSectionStorage;markNewInconsistencies(Lnet/minecraft/world/level/lighting/LayerLightEngine;ZZ)V", shift = At.Shift.AFTER))
    private void vhaccelerator$skipRedundantSkySourceWork(LayerLightEngine<?, ?> engine, boolean doSkylight, boolean skipEdgeLightPropagation, CallbackInfo ci) {
        // Runs after the parent markNewInconsistencies, and only for sky passes.
        if (!doSkylight) {
            return;
        }

        boolean isClient = ((LightSectionStorageAccess) this).vhaccelerator$isClientLightStorage();

        // Pending source additions whose layer is already full light are registered directly
        // and dropped from the queue.
        if (!this.f_75862_.isEmpty()) {
            LongIterator it = this.f_75862_.iterator();
            while (it.hasNext()) {
                long sectionPos = it.nextLong();
                boolean promotedByUnload = this.vhaccelerator$removedTopPromotions.contains(sectionPos);
                 // The shortcut needs a removal mark or the client, m_6172_ equal to 1, and no
                 // pending removal of the same section.
                 if ((promotedByUnload || isClient) && this.m_6172_(sectionPos) == 1 && !this.f_75863_.contains(sectionPos)) {
                    DataLayer existing = this.m_75758_(sectionPos, true);
                    if (LightDataLayers.isAllFullLight(existing)) {
                        // m_75764_ runs only if the section was not yet in f_75861_, but the
                        // queued addition is dropped either way.
                        if (this.f_75861_.add(sectionPos)) {
                            this.m_75764_(engine, sectionPos);
                        }
                        it.remove();
                    }
                 }
            }
        }
        // Marks apply only to the next sky pass.
        this.vhaccelerator$removedTopPromotions.clear();

        // On the client, pending source removals are dropped while the section above is still full light.
        if (isClient && !this.f_75863_.isEmpty()) {
            LongIterator it = this.f_75863_.iterator();
            while (it.hasNext()) {
                long sectionPos = it.nextLong();
                // Only sections passing m_75791_ are checked; if the layer above is all full
                // light, the section leaves f_75861_ and its queued removal is dropped.
                if (this.m_75791_(sectionPos)) {
                    long abovePos = SectionPos.m_123191_(sectionPos, Direction.UP);
                    DataLayer above = this.m_75758_(abovePos, true);
                    if (LightDataLayers.isAllFullLight(above)) {
                        this.f_75861_.remove(sectionPos);
                        it.remove();
                    }
                }
            }
        }
    }
}
