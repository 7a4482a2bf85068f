// Stand-in for Forge 40 (1.18.2) (net.minecraftforge.registries.ForgeRegistry): only the members the mod uses.
package net.minecraftforge.registries;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceLocation;

// A named registry: entries in registration order, slave maps built from them by bake().
public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final ResourceLocation name;
    private final Map<ResourceLocation, V> entries = new LinkedHashMap<>();
    private final Map<ResourceLocation, Object> slaves = new HashMap<>();
    private final Consumer<ForgeRegistry<V>> baker;

    ForgeRegistry(ResourceLocation name, Consumer<ForgeRegistry<V>> baker) {
        this.name = name;
        this.baker = baker;
        RegistryManager.ACTIVE.add(this);
    }

    @Override
    public ResourceLocation getRegistryName() {
        return name;
    }

    @Override
    public synchronized void register(ResourceLocation key, V value) {
        if (entries.putIfAbsent(key, value) != null) throw new IllegalArgumentException("Duplicate registration " + key + " in " + name);
        if (value instanceof IForgeRegistryEntry<?> entry && entry.getRegistryName() == null) entry.setRegistryName(key);
    }

    @Override
    public synchronized boolean containsKey(ResourceLocation key) {
        return entries.containsKey(key);
    }

    @Override
    public synchronized V getValue(ResourceLocation key) {
        // A key that is not registered gives null here, unlike Forge's defaulted block and item
        // registries, which return their default entry (air).
        return entries.get(key);
    }

    @Override
    public synchronized Iterator<V> iterator() {
        return List.copyOf(entries.values()).iterator();
    }

    public <T> T getSlaveMap(ResourceLocation slaveMapName, Class<T> type) {
        return type.cast(slaves.get(slaveMapName));
    }

    void setSlaveMap(ResourceLocation slaveMapName, Object map) {
        slaves.put(slaveMapName, map);
    }

    // A stand-in registry holds no placeholder (dummy) entries.
    private boolean isDummied(ResourceLocation key) {
        return false;
    }

    public void bake() {
        baker.accept(this);
    }
}
