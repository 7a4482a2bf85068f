// Stand-in for Minecraft 1.18.2 (net.minecraft.world.entity.ai.memory.MemoryModuleType): only the members the mod uses.
package net.minecraft.world.entity.ai.memory;

public class MemoryModuleType<U> {
    private final String name;

    public MemoryModuleType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
