// Stand-in for Minecraft 1.18.2 (net.minecraft.world.level.block.state.properties.Property): only the members the mod uses.
package net.minecraft.world.level.block.state.properties;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.Collection;
import net.minecraft.world.level.block.state.StateHolder;

public abstract class Property<T extends Comparable<T>> {
    private final Class<T> clazz;
    private final String name;
    private final Codec<Property.Value<T>> valueCodec = new Codec<>() {
        @Override
        public <O> DataResult<O> encode(Property.Value<T> input, DynamicOps<O> ops, O prefix) {
            return DataResult.success(ops.createString(Property.this.m_6940_(input.f_61713_())));
        }

        @Override
        public <O> DataResult<Pair<Property.Value<T>, O>> decode(DynamicOps<O> ops, O input) {
            for (T value : Property.this.m_6908_()) {
                if (ops.createString(Property.this.m_6940_(value)).equals(input)) {
                    return DataResult.success(Pair.of(new Property.Value<>(Property.this, value), ops.empty()));
                }
            }
            return DataResult.error("Unable to read property: " + Property.this + " with value: " + input);
        }
    };

    protected Property(String name, Class<T> clazz) {
        this.clazz = clazz;
        this.name = name;
    }

    public Codec<Property.Value<T>> m_61705_() {
        return this.valueCodec;
    }

    public String m_61708_() {
        return this.name;
    }

    public Class<T> m_61709_() {
        return this.clazz;
    }

    public abstract Collection<T> m_6908_();

    public abstract String m_6940_(T value);

    public Property.Value<T> m_61694_(StateHolder<?, ?> holder) {
        return new Property.Value<>(this, holder.m_61143_(this));
    }

    @Override
    public String toString() {
        // Prints only the name, whereas Minecraft's Property.toString also lists the value class
        // and the possible values, so error messages that embed a property read differently.
        return this.name;
    }

    public record Value<T extends Comparable<T>>(Property<T> f_61712_, T f_61713_) {
    }
}
