/*
 * Keeps one byte of state per light section in its own map and uses it in place of the storage's
 * per-section level bookkeeping. updateSectionStatus is cancelled and replaced: the section's byte
 * and those of its 26 neighbours are rewritten, a byte rising from zero sets the section up, and
 * one falling to zero queues it in f_75742_. getLevel is answered from the same map. A pending
 * flag, raised by these changes and by non-null queued data, makes hasInconsistencies report true
 * until swapSectionMap recomputes it. In markNewInconsistencies, removed sections can be filtered
 * out of the engine queue in one pass, after which clearQueuedSectionBlocks is skipped until the
 * first LongSet clear call or the return.
 */
package dev.syrelin.vhaccelerator.mixin.lighting;

import dev.syrelin.vhaccelerator.lighting.LightSectionState;
import dev.syrelin.vhaccelerator.lighting.LightSectionStorageAccess;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.LongSet;

import javax.annotation.Nullable;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LightChunkGetter;
import net.minecraft.world.level.lighting.DataLayerStorageMap;
import net.minecraft.world.level.lighting.LayerLightEngine;
import net.minecraft.world.level.lighting.LayerLightSectionStorage;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LayerLightSectionStorage.class)
public abstract class LayerLightSectionStorageMixin<M extends DataLayerStorageMap<M>> implements LightSectionStorageAccess {
    @Shadow @Final private LightChunkGetter f_75739_;
    @Shadow @Final protected LongSet f_75728_;
    @Shadow @Final protected M f_75732_;
    @Shadow @Final protected LongSet f_75733_;
    @Shadow @Final protected LongSet f_75734_;
    @Shadow @Final protected Long2ObjectMap<DataLayer> f_75735_;
    @Shadow @Final private LongSet f_75742_;
    @Shadow protected volatile boolean f_75736_;

    /**
     * Missing keys read as 0, the value putSectionState treats as absent, so zero bytes are never
     * stored.
     */
    @Unique private final Long2ByteOpenHashMap vhaccelerator$sectionStates = vhaccelerator$createSectionStates();
    /**
     * Set when a section is initialized or removed, or receives non-null queued data; volatile so
     * reads on any thread see the latest write.
     */
    @Unique private volatile boolean vhaccelerator$hasPendingSectionChanges;
    /**
     * True only between the batch filter in prepareBulkRemovals and the first LongSet clear call
     * or the return of that markNewInconsistencies pass.
     */
    @Unique private boolean vhaccelerator$batchClearedQueue;

    @Shadow
    protected abstract DataLayer m_7667_(long sectionPos);

    @Shadow
    protected abstract void m_6177_(long sectionPos);

    @Unique
    private static Long2ByteOpenHashMap vhaccelerator$createSectionStates() {
        Long2ByteOpenHashMap map = new Long2ByteOpenHashMap();
        map.defaultReturnValue((byte) 0);
        return map;
    }

    @Override
    public boolean vhaccelerator$isClientLightStorage() {
        // Counts as client storage only when f_75739_.m_7653_() is a Level whose m_5776_() is
        // true; any other object gives false.
        return f_75739_.m_7653_() instanceof Level level && level.m_5776_();
    }

    /**
     * Replaces the vanilla section status update with a single packed per-section state
     * holding both the data flag and the neighbour count.
     */
    @Inject(method = "updateSectionStatus", at = @At("HEAD"), cancellable = true)
    private void vhaccelerator$updateSectionStatusPacked(long sectionPos, boolean isEmpty, CallbackInfo ci) {
        // Work happens only when withHasData yields a different byte; otherwise the call just
        // cancels the original.
        byte prev = this.vhaccelerator$sectionStates.get(sectionPos);
        byte next = LightSectionState.withHasData(prev, !isEmpty);
        if (prev != next) {
            if (isEmpty) {
                this.f_75728_.remove(sectionPos);
            } else {
                this.f_75728_.add(sectionPos);
            }
            // The section's own byte is written before the neighbours', so its initialize or
            // remove transition fires first.
            this.vhaccelerator$putSectionState(sectionPos, next);
            // Gaining data adds one to each neighbour's count and losing it subtracts one; a
            // neighbour at count 2 drops to 1 when this section empties.
            int delta = isEmpty ? -1 : 1;

            for (int dx = -1; dx <= 1; ++dx) {
                for (int dy = -1; dy <= 1; ++dy) {
                    for (int dz = -1; dz <= 1; ++dz) {
                        if (dx != 0 || dy != 0 || dz != 0) {
                            long neighbor = SectionPos.m_123186_(sectionPos, dx, dy, dz);
                            byte neighborPrev = this.vhaccelerator$sectionStates.get(neighbor);
                            int nextCount = LightSectionState.neighborCount(neighborPrev) + delta;
                            // A neighbour whose byte moves from 0 to non-zero is initialized, and
                            // one reaching 0 is queued for removal.
                            this.vhaccelerator$putSectionState(neighbor, LightSectionState.withNeighborCount(neighborPrev, nextCount));
                        }
                    }
                }
            }
        }
        // Cancelled on every call, so the original body never runs.
        ci.cancel();
    }

    @Unique
    private void vhaccelerator$putSectionState(long sectionPos, byte state) {
        // put returns the old value, which is 0 for a new key, so initialization runs only on a 0
        // to non-zero step; removal runs only when a non-zero entry was actually removed.
        if (state != 0) {
            if (this.vhaccelerator$sectionStates.put(sectionPos, state) == 0) {
                vhaccelerator$initializeSection(sectionPos);
            }
        } else if (this.vhaccelerator$sectionStates.remove(sectionPos) != 0) {
            vhaccelerator$removeSection(sectionPos);
        }
    }

    @Unique
    private void vhaccelerator$initializeSection(long sectionPos) {
        // A section still waiting in f_75742_ is just taken back out, f_75736_ is recomputed from
        // whether other removals remain, and no new layer is created.
        if (this.f_75742_.remove(sectionPos)) {
            this.f_75736_ = !this.f_75742_.isEmpty();
            return;
        }
        // Otherwise a fresh layer from m_7667_ is stored in f_75732_, and the position goes into
        // f_75733_ and to m_6177_.
        this.f_75732_.m_75526_(sectionPos, this.m_7667_(sectionPos));
        this.f_75733_.add(sectionPos);
        this.m_6177_(sectionPos);
        int sx = SectionPos.m_123213_(sectionPos);
        int sy = SectionPos.m_123225_(sectionPos);
        int sz = SectionPos.m_123230_(sectionPos);
        // All 27 positions of the 3x3x3 block, the centre included, are added to f_75734_.
        for (int dz = -1; dz <= 1; ++dz) {
            for (int dx = -1; dx <= 1; ++dx) {
                for (int dy = -1; dy <= 1; ++dy) {
                    this.f_75734_.add(SectionPos.m_123209_(sx + dx, sy + dy, sz + dz));
                }
            }
        }
        vhaccelerator$hasPendingSectionChanges = true;
    }

    @Unique
    private void vhaccelerator$removeSection(long sectionPos) {
        // Removal is deferred: the position is queued in f_75742_ with f_75736_ set, and nothing
        // else is torn down here.
        this.f_75742_.add(sectionPos);
        this.f_75736_ = true;
        vhaccelerator$hasPendingSectionChanges = true;
    }

    @Inject(method = "getLevel", at = @At("HEAD"), cancellable = true)
    private void vhaccelerator$getPackedLevel(long sectionPos, CallbackInfoReturnable<Integer> cir) {
        // The answer comes only from the packed byte via toLegacyLevel; an unknown section
        // converts the default 0.
        cir.setReturnValue(LightSectionState.toLegacyLevel(this.vhaccelerator$sectionStates.get(sectionPos)));
    }

    @Inject(method = "queueSectionData", at = @At("HEAD"))
    private void vhaccelerator$markQueuedSectionPending(long sectionPos, @Nullable DataLayer layer, boolean trustEdges, CallbackInfo ci) {
        // A null layer leaves the flag as it is.
        if (layer != null) {
            vhaccelerator$hasPendingSectionChanges = true;
        }
    }

    @Inject(method = "hasInconsistencies", at = @At("RETURN"), cancellable = true)
    private void vhaccelerator$includePendingSectionChanges(CallbackInfoReturnable<Boolean> cir) {
        // Can only turn false into true, never the reverse.
        if (!cir.getReturnValue() && vhaccelerator$hasPendingSectionChanges) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "markNewInconsistencies", at = @At("HEAD"))
    private void vhaccelerator$prepareBulkRemovals(LayerLightEngine<M, ?> engine, boolean doSkylight, boolean skipEdgeLightPropagation, CallbackInfo ci) {
        this.vhaccelerator$batchClearedQueue = false;
        if (this.f_75742_.isEmpty()) {
            return;
        }
        // Every section pending removal goes into f_75733_, whether or not batch filtering
        // follows.
        this.f_75733_.addAll(this.f_75742_);
        // With 3 removed sections the batch path runs for queue sizes 1 to 12288; the long
        // multiply keeps the product from overflowing int.
        int queueSize = engine.m_75598_();
        if (queueSize <= 0 || this.f_75742_.size() <= 1 || queueSize > (long)this.f_75742_.size() * 4096L) {
            // Batch filtering only pays off for several removed sections and a queue of at most
            // 16^3 entries per removed section; otherwise the per-section clearing is used.
            return;
        }
        LongSet batchRemoved = this.f_75742_;
        // Each queued block position is mapped to its section with m_123235_ and matched against
        // the removal set captured in batchRemoved.
        engine.m_75581_(blockPos -> batchRemoved.contains(SectionPos.m_123235_(blockPos)));
        // Tells clearQueuedSectionBlocks that its per-section work is already done in this pass.
        this.vhaccelerator$batchClearedQueue = true;
    }

    @Inject(method = "clearQueuedSectionBlocks", at = @At("HEAD"), cancellable = true)
    private void vhaccelerator$skipAlreadyBatchCleared(LayerLightEngine<?, ?> engine, long sectionPos, CallbackInfo ci) {
        if (this.vhaccelerator$batchClearedQueue) {
            ci.cancel();
        }
    }

    @Inject(
        method = "markNewInconsistencies",
        at = @At(value = "INVOKE", target = "Lit/unimi/dsi/fastutil/longs/LongSet;clear()V", ordinal = 0, remap = false))
    private void vhaccelerator$finishBulkRemovalBatch(LayerLightEngine<M, ?> engine, boolean doSkylight, boolean skipEdgeLightPropagation, CallbackInfo ci) {
        // Reset at the first LongSet.clear() call inside markNewInconsistencies, ending the skip
        // window there.
        this.vhaccelerator$batchClearedQueue = false;
    }

    @Inject(method = "markNewInconsistencies", at = @At("RETURN"))
    private void vhaccelerator$resetBatchFlagOnReturn(LayerLightEngine<M, ?> engine, boolean doSkylight, boolean skipEdgeLightPropagation, CallbackInfo ci) {
        // Reset again on return, covering passes where that clear call is not reached.
        this.vhaccelerator$batchClearedQueue = false;
    }

    @Inject(method = "swapSectionMap", at = @At("TAIL"))
    private void vhaccelerator$clearPendingFlagAfterSwap(CallbackInfo ci) {
        // The pending flag stays set only if f_75736_ is still true or f_75735_ still holds
        // entries.
        this.vhaccelerator$hasPendingSectionChanges = this.f_75736_ || !this.f_75735_.isEmpty();
    }
}
