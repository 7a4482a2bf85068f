// Stand-in for Minecraft 1.18.2 (net.minecraft.world.entity.ai.memory.ExpirableValue): only the members the mod uses.
package net.minecraft.world.entity.ai.memory;

public class ExpirableValue<T> {
    private final T value;
    private final long timeToLive;

    public ExpirableValue(T value, long timeToLive) {
        this.value = value;
        this.timeToLive = timeToLive;
    }

    public static <T> ExpirableValue<T> m_26309_(T value) {
        return new ExpirableValue<>(value, Long.MAX_VALUE);
    }
}
