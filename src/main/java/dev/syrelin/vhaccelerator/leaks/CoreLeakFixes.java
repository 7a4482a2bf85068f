/*
 * Strips the references a destroyed living entity still holds. It empties every present brain
 * memory slot and nulls the last-hurt-by mob and player fields, working through accessor mixins.
 * It then reports the total to CoreLeakFixMetrics and logs the first cleanup that actually cleared
 * something.
 */
package dev.syrelin.vhaccelerator.leaks;

import dev.syrelin.vhaccelerator.VHAccelerator;
import dev.syrelin.vhaccelerator.mixin.leaks.BrainMemoryAccessor;
import dev.syrelin.vhaccelerator.mixin.leaks.LivingEntityLeakAccessor;

import java.util.Map;
import java.util.Optional;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.memory.ExpirableValue;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;

/**
 * Shared helpers for explicit Living Entity leak cleanup and diagnostics.
 */
public final class CoreLeakFixes {
    private CoreLeakFixes() {
    }

    /**
     * Returns the count of present memory slots emptied, plus one for each non-null last-hurt
     * field it nulled. For example, two present memories and a set last-hurt-by-player give 3. A
     * null entity returns 0 and records nothing. The casts require the accessor mixins to be
     * applied to LivingEntity and Brain.
     */
    public static int clearLivingEntityDestroyedReferences(LivingEntity entity) {
        if (entity == null) {
            return 0;
        }

        int clearedEntries = 0;
        LivingEntityLeakAccessor accessor = (LivingEntityLeakAccessor) entity;
        Brain<?> brain = accessor.vhaccelerator$getBrain();
        if (brain != null) {
            Map<MemoryModuleType<?>, Optional<? extends ExpirableValue<?>>> memories = ((BrainMemoryAccessor) brain).vhaccelerator$getMemories();
            clearedEntries += clearBrainMemoryMap(memories);
        }

        if (accessor.vhaccelerator$getLastHurtByMob() != null) {
            accessor.vhaccelerator$setLastHurtByMob(null);
            clearedEntries++;
        }
        if (accessor.vhaccelerator$getLastHurtByPlayer() != null) {
            accessor.vhaccelerator$setLastHurtByPlayer(null);
            clearedEntries++;
        }

        // Calls that clear nothing are not recorded, so brainMemoriesCleared counts only calls
        // with at least one cleared reference.
        if (clearedEntries > 0) {
            CoreLeakFixMetrics.recordBrainMemoriesCleared(clearedEntries);
            if (CoreLeakFixMetrics.claimFirstBrainClearLog()) {
                VHAccelerator.LOGGER.info("[VHA][CoreLeaks] first destroyed-entity brain/reference cleanup active (cleared {} refs)",
                        clearedEntries);
            }
        }

        return clearedEntries;
    }

    /**
     * Keys stay in place, so the map size never changes; each present value is replaced with
     * Optional.empty() through entry.setValue. Null or already-empty values are skipped and not
     * counted, and the map must support setValue on its entries.
     */
    public static <K> int clearBrainMemoryMap(Map<K, Optional<? extends ExpirableValue<?>>> memories) {
        if (memories == null || memories.isEmpty()) {
            return 0;
        }

        int cleared = 0;
        for (Map.Entry<K, Optional<? extends ExpirableValue<?>>> entry : memories.entrySet()) {
            Optional<? extends ExpirableValue<?>> value = entry.getValue();
            if (value != null && value.isPresent()) {
                entry.setValue(Optional.empty());
                cleared++;
            }
        }
        return cleared;
    }
}
