// Stand-in for Forge 40 (1.18.2) (net.minecraftforge.registries.IForgeRegistryEntry): only the members the mod uses.
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;

public interface IForgeRegistryEntry<V> {
    V setRegistryName(ResourceLocation name);

    ResourceLocation getRegistryName();
}
