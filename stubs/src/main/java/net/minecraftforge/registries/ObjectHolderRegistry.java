// Stand-in for Forge 40 (1.18.2) (net.minecraftforge.registries.ObjectHolderRegistry): only the members the mod uses.
package net.minecraftforge.registries;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

// The handlers (object holder fields, registry objects) that bind values once a registry is filled;
// a handler acts when the filter accepts its registry's name.
public class ObjectHolderRegistry {
    private static final Set<Consumer<Predicate<ResourceLocation>>> objectHolders = new LinkedHashSet<>();

    public static synchronized void addHandler(Consumer<Predicate<ResourceLocation>> ref) {
        objectHolders.add(ref);
    }

    public static synchronized boolean removeHandler(Consumer<Predicate<ResourceLocation>> ref) {
        return objectHolders.remove(ref);
    }

    public static synchronized void applyObjectHolders(Predicate<ResourceLocation> filter) {
        objectHolders.forEach(handler -> handler.accept(filter));
    }
}
