// Stand-in for Minecraft 1.18.2 (net.minecraft.core.MappedRegistry): only the members the mod uses.
package net.minecraft.core;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Lifecycle;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenCustomHashMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;
import javax.annotation.Nullable;
import net.minecraft.Util;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class MappedRegistry<T> extends WritableRegistry<T> {
    private final List<Holder.Reference<T>> byId = new ArrayList<>();
    private final Object2IntMap<T> f_122673_ = new Object2IntOpenCustomHashMap<>(Util.m_137583_());
    private final Map<ResourceKey<T>, Holder.Reference<T>> f_205842_ = new HashMap<>();
    private final Map<T, Holder.Reference<T>> f_205843_ = new IdentityHashMap<>();
    private final Map<T, Lifecycle> f_122676_ = new IdentityHashMap<>();
    private volatile Map<TagKey<T>, HolderSet.Named<T>> f_205844_ = new IdentityHashMap<>();
    @Nullable
    private final Function<T, Holder.Reference<T>> f_205846_;
    private int f_122678_;

    /**
     * The lifecycle argument is ignored; the game stores it and merges each entry's lifecycle into
     * it.
     */
    public MappedRegistry(ResourceKey<? extends Registry<T>> key, Lifecycle lifecycle, @Nullable Function<T, Holder.Reference<T>> customHolderProvider) {
        super(key);
        this.f_122673_.defaultReturnValue(-1);
        this.f_205846_ = customHolderProvider;
    }

    /**
     * Only rejects a null key; the game also throws here once the registry has been frozen.
     */
    private void m_205921_(ResourceKey<T> key) {
        Objects.requireNonNull(key, "registry key");
    }

    public Holder<T> m_203704_(int id, ResourceKey<T> key, T value, Lifecycle lifecycle) {
        return this.m_205857_(id, key, value, lifecycle, true);
    }

    private Holder<T> m_205857_(int id, ResourceKey<T> key, T value, Lifecycle lifecycle, boolean logDuplicate) {
        this.m_205921_(key);
        Objects.requireNonNull(value, "registry value");
        // The game logs rather than throws, logging duplicate keys when this flag is set and
        // duplicate values always; here only a duplicate value throws, and only with the flag.
        if (logDuplicate && this.f_205843_.containsKey(value)) {
            throw new IllegalStateException("Adding duplicate value '" + value + "' to registry " + this);
        }
        Holder.Reference<T> holder = this.f_205846_ != null ? this.f_205846_.apply(value)
                : this.f_205842_.computeIfAbsent(key, k -> Holder.Reference.m_205766_(this, k));
        this.f_205842_.put(key, holder);
        while (this.byId.size() <= id) this.byId.add(null);
        this.byId.set(id, holder);
        this.f_205843_.put(value, holder);
        this.f_122673_.put(value, id);
        this.f_122676_.put(value, lifecycle);
        if (this.f_122678_ <= id) this.f_122678_ = id + 1;
        holder.bind(key, value);
        return holder;
    }

    public Holder<T> m_203505_(ResourceKey<T> key, T value, Lifecycle lifecycle) {
        return this.m_203704_(this.f_122678_, key, value, lifecycle);
    }

    public Holder<T> m_203384_(OptionalInt requestedId, ResourceKey<T> key, T value, Lifecycle lifecycle) {
        Holder.Reference<T> existing = this.f_205842_.get(key);
        T old = existing != null && existing.m_203633_() ? existing.m_203334_() : null;
        int id = requestedId.orElse(this.f_122678_);
        if (old != null) {
            id = this.f_122673_.getInt(old);
            if (requestedId.isPresent() && requestedId.getAsInt() != id) throw new IllegalStateException("ID mismatch");
            this.f_122676_.remove(old);
            this.f_122673_.removeInt(old);
            this.f_205843_.remove(old);
        }
        return this.m_205857_(id, key, value, lifecycle, false);
    }

    public Holder<T> m_203538_(ResourceKey<T> key) {
        return this.f_205842_.computeIfAbsent(key, k -> {
            if (this.f_205846_ != null) throw new IllegalStateException("This registry can't create new holders without value");
            this.m_205921_(k);
            return Holder.Reference.m_205766_(this, k);
        });
    }

    public HolderSet.Named<T> m_203561_(TagKey<T> tag) {
        HolderSet.Named<T> named = this.f_205844_.get(tag);
        if (named == null) {
            named = this.m_211067_(tag);
            Map<TagKey<T>, HolderSet.Named<T>> copy = new IdentityHashMap<>(this.f_205844_);
            copy.put(tag, named);
            this.f_205844_ = copy;
        }
        return named;
    }

    private HolderSet.Named<T> m_211067_(TagKey<T> tag) {
        return new HolderSet.Named<>(this, tag);
    }

    @Override
    public ResourceLocation m_7981_(T value) {
        Holder.Reference<T> holder = this.f_205843_.get(value);
        return holder == null || holder.key == null ? null : holder.key.m_135782_();
    }

    @Override
    public Set<Map.Entry<ResourceKey<T>, T>> m_6579_() {
        Set<Map.Entry<ResourceKey<T>, T>> entries = new LinkedHashSet<>();
        for (Holder.Reference<T> holder : this.byId) {
            if (holder != null && holder.m_203633_()) entries.add(Map.entry(holder.key, holder.value));
        }
        return entries;
    }

    @Override
    public Stream<Pair<TagKey<T>, HolderSet.Named<T>>> m_203612_() {
        return this.f_205844_.entrySet().stream().map(entry -> Pair.of(entry.getKey(), entry.getValue()));
    }

    @Override
    public Iterator<T> iterator() {
        return this.byId.stream().filter(holder -> holder != null && holder.m_203633_()).map(holder -> holder.value).iterator();
    }
}
