// Stand-in for Forge 40 (1.18.2) (net.minecraftforge.registries.RegistryManager): only the members the mod uses.
package net.minecraftforge.registries;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class RegistryManager {
    public static final RegistryManager ACTIVE = new RegistryManager();
    private final Map<ResourceLocation, ForgeRegistry<?>> registries = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public synchronized <V> ForgeRegistry<V> getRegistry(ResourceLocation key) {
        return (ForgeRegistry<V>) registries.get(key);
    }

    synchronized void add(ForgeRegistry<?> registry) {
        registries.put(registry.getRegistryName(), registry);
    }

    synchronized List<ForgeRegistry<?>> registries() {
        return List.copyOf(registries.values());
    }
}
