/*
 * Generates a getter for Brain's memories map. Mixin applies this interface to Brain, so code
 * casts a Brain to BrainMemoryAccessor to obtain the map the brain itself holds.
 */
package dev.syrelin.vhaccelerator.mixin.leaks;

import java.util.Map;
import java.util.Optional;

import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.memory.ExpirableValue;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Brain.class)
public interface BrainMemoryAccessor {
    @Accessor(value = "memories")
    Map<MemoryModuleType<?>, Optional<? extends ExpirableValue<?>>> vhaccelerator$getMemories();
}
