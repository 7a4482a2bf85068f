// Stand-in for Minecraft 1.18.2 (net.minecraft.world.level.block.state.StateHolder): only the members the mod uses.
package net.minecraft.world.level.block.state;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Table;
import com.mojang.serialization.MapCodec;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.level.block.state.properties.Property;

public abstract class StateHolder<O, S> {
    protected final O owner;
    private final ImmutableMap<Property<?>, Comparable<?>> values;
    protected final MapCodec<S> propertiesCodec;
    private Table<Property<?>, Comparable<?>, S> neighbours;

    protected StateHolder(O owner, ImmutableMap<Property<?>, Comparable<?>> values, MapCodec<S> propertiesCodec) {
        this.owner = owner;
        this.values = values;
        this.propertiesCodec = propertiesCodec;
    }

    public <T extends Comparable<T>> T m_61143_(Property<T> property) {
        Comparable<?> value = this.values.get(property);
        if (value == null) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + this.owner);
        }
        return property.m_61709_().cast(value);
    }

    public <T extends Comparable<T>, V extends T> S m_61124_(Property<T> property, V value) {
        S state = this.neighbours.get(property, value);
        if (state == null) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + this.owner);
        }
        return state;
    }

    /**
     * Calling this again just replaces the table in this stub, whereas Minecraft throws
     * IllegalStateException when a holder is populated twice.
     */
    public void populateNeighbours(Map<Map<Property<?>, Comparable<?>>, S> states) {
        Table<Property<?>, Comparable<?>, S> table = HashBasedTable.create();
        for (Map.Entry<Property<?>, Comparable<?>> entry : this.values.entrySet()) {
            for (Comparable<?> other : entry.getKey().m_6908_()) {
                Map<Property<?>, Comparable<?>> changed = new HashMap<>(this.values);
                changed.put(entry.getKey(), other);
                table.put(entry.getKey(), other, states.get(changed));
            }
        }
        this.neighbours = table;
    }

    @Override
    public String toString() {
        // Values print in braces as {name=value}, whereas Minecraft prints them as
        // [name=value,...] using each property's value names.
        return this.owner + (this.values.isEmpty() ? "" : this.values.toString());
    }
}
