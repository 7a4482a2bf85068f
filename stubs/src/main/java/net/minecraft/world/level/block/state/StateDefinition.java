// Stand-in for Minecraft 1.18.2 (net.minecraft.world.level.block.state.StateDefinition): only the members the mod uses.
package net.minecraft.world.level.block.state;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSortedMap;
import com.google.common.collect.Lists;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.Decoder;
import com.mojang.serialization.Encoder;
import com.mojang.serialization.MapCodec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S extends StateHolder<O, S>> {
    private final ImmutableSortedMap<String, Property<?>> propertiesByName;
    private final ImmutableList<S> states;

    protected StateDefinition(Function<O, S> stateValueFunction, O owner, StateDefinition.Factory<O, S> factory,
            Map<String, Property<?>> propertiesByName) {
        this.propertiesByName = ImmutableSortedMap.copyOf(propertiesByName);
        Supplier<S> supplier = () -> stateValueFunction.apply(owner);
        MapCodec<S> codec = MapCodec.of(Encoder.empty(), Decoder.unit(supplier));
        for (Map.Entry<String, Property<?>> entry : this.propertiesByName.entrySet()) {
            codec = appendPropertyCodec(codec, supplier, entry.getKey(), entry.getValue());
        }
        List<Property<?>> properties = List.copyOf(this.propertiesByName.values());
        List<List<Comparable<?>>> domains = new ArrayList<>();
        for (Property<?> property : properties) {
            domains.add(new ArrayList<>(property.m_6908_()));
        }
        Map<Map<Property<?>, Comparable<?>>, S> byValues = new LinkedHashMap<>();
        for (List<Comparable<?>> combination : Lists.cartesianProduct(domains)) {
            ImmutableMap.Builder<Property<?>, Comparable<?>> values = ImmutableMap.builder();
            for (int i = 0; i < properties.size(); i++) {
                values.put(properties.get(i), combination.get(i));
            }
            ImmutableMap<Property<?>, Comparable<?>> built = values.build();
            byValues.put(built, factory.create(owner, built, codec));
        }
        for (S state : byValues.values()) {
            state.populateNeighbours(byValues);
        }
        this.states = ImmutableList.copyOf(byValues.values());
    }

    private static <S extends StateHolder<?, S>, T extends Comparable<T>> MapCodec<S> appendPropertyCodec(
            MapCodec<S> previous, Supplier<S> supplier, String name, Property<T> property) {
        return Codec.mapPair(previous, property.m_61705_().fieldOf(name).orElseGet(error -> {
        }, () -> property.m_61694_(supplier.get()))).xmap(
                pair -> pair.getFirst().m_61124_(property, pair.getSecond().f_61713_()),
                state -> Pair.of(state, property.m_61694_(state)));
    }

    public ImmutableList<S> m_61056_() {
        return this.states;
    }

    public S any() {
        return this.states.get(0);
    }

    public Collection<Property<?>> m_61092_() {
        return this.propertiesByName.values();
    }

    public interface Factory<O, S> {
        S create(O owner, ImmutableMap<Property<?>, Comparable<?>> values, MapCodec<S> propertiesCodec);
    }

    public static class Builder<O, S extends StateHolder<O, S>> {
        private final O owner;
        private final Map<String, Property<?>> properties = new HashMap<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        public StateDefinition.Builder<O, S> add(Property<?>... properties) {
            for (Property<?> property : properties) {
                // A second property with the same name silently replaces the first in this stub,
                // whereas Minecraft's builder throws for duplicate names and for invalid names or
                // value sets.
                this.properties.put(property.m_61708_(), property);
            }
            return this;
        }

        public StateDefinition<O, S> create(Function<O, S> stateValueFunction, StateDefinition.Factory<O, S> factory) {
            return new StateDefinition<>(stateValueFunction, this.owner, factory, this.properties);
        }
    }
}
