// Stand-in for Minecraft 1.18.2 (net.minecraft.world.entity.ai.Brain): only the members the mod uses.
package net.minecraft.world.entity.ai;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.ExpirableValue;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;

public class Brain<E extends LivingEntity> {
    private final Map<MemoryModuleType<?>, Optional<? extends ExpirableValue<?>>> memories = new HashMap<>();

    public Brain(Collection<? extends MemoryModuleType<?>> memoryTypes) {
        for (MemoryModuleType<?> type : memoryTypes) {
            this.memories.put(type, Optional.empty());
        }
    }

    /**
     * Stores any memory type, unlike Minecraft, which ignores types the brain was not built with.
     */
    public <U> void m_21879_(MemoryModuleType<U> type, U value) {
        this.memories.put(type, Optional.ofNullable(value).map(ExpirableValue::m_26309_));
    }
}
