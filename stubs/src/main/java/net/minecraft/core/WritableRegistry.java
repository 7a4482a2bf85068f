// Stand-in for Minecraft 1.18.2 (net.minecraft.core.WritableRegistry): only the members the mod uses.
package net.minecraft.core;

import com.mojang.serialization.Lifecycle;
import java.util.OptionalInt;
import net.minecraft.resources.ResourceKey;

public abstract class WritableRegistry<T> extends Registry<T> {
    protected WritableRegistry(ResourceKey<? extends Registry<T>> key) {
        super(key);
    }

    public abstract Holder<T> m_203704_(int id, ResourceKey<T> key, T value, Lifecycle lifecycle);

    public abstract Holder<T> m_203505_(ResourceKey<T> key, T value, Lifecycle lifecycle);

    public abstract Holder<T> m_203384_(OptionalInt id, ResourceKey<T> key, T value, Lifecycle lifecycle);
}
