// Stand-in for Minecraft 1.18.2 (net.minecraft.core.RegistryAccess): only the members the mod uses.
package net.minecraft.core;

import com.google.common.collect.Streams;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess {
    Stream<RegistryEntry<?>> m_206193_();

    @SuppressWarnings({"unchecked", "rawtypes"})
    static RegistryAccess builtin() {
        List<RegistryEntry<?>> entries = Streams.stream(Registry.ROOT)
                .<RegistryEntry<?>>map(registry -> new RegistryEntry(registry.key, registry)).toList();
        return entries::stream;
    }

    record RegistryEntry<T>(ResourceKey<? extends Registry<T>> f_206233_, Registry<T> f_206234_) {
    }
}
