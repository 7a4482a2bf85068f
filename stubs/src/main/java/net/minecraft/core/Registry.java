// Stand-in for Minecraft 1.18.2 (net.minecraft.core.Registry): only the members the mod uses.
package net.minecraft.core;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Lifecycle;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public abstract class Registry<T> implements Iterable<T> {
    static final WritableRegistry<Registry<?>> ROOT = new MappedRegistry<>(ResourceKey.m_135788_(new ResourceLocation("root")), Lifecycle.stable(), null);
    private static final Map<ResourceLocation, Supplier<?>> LOADERS = new LinkedHashMap<>();
    /**
     * In the game, block and item are defaulted registries, so key lookup for an unregistered
     * value gives minecraft:air rather than null.
     */
    public static final Registry<Block> f_122824_ = registerSimple("block", registry -> Blocks.AIR);
    public static final Registry<Item> f_122827_ = registerSimple("item", registry -> Items.f_41852_);
    public static final Registry<RecipeType<?>> f_122864_ = registerSimple("recipe_type", registry -> RecipeType.f_44107_);
    public static final Registry<RecipeSerializer<?>> f_122865_ = registerSimple("recipe_serializer", registry -> RecipeSerializer.f_44076_);

    final ResourceKey<? extends Registry<T>> key;

    protected Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    private static <T> Registry<T> registerSimple(String name, RegistryBootstrap<T> bootstrap) {
        ResourceKey<Registry<T>> key = ResourceKey.m_135788_(new ResourceLocation(name));
        return internalRegister(key, new MappedRegistry<>(key, Lifecycle.stable(), null), bootstrap, Lifecycle.stable());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T, R extends WritableRegistry<T>> R internalRegister(ResourceKey<? extends Registry<T>> key, R registry,
            RegistryBootstrap<T> bootstrap, Lifecycle lifecycle) {
        LOADERS.put(key.m_135782_(), () -> bootstrap.run(registry));
        ROOT.m_203505_((ResourceKey) key, registry, lifecycle);
        return registry;
    }

    // The game's bootstrap: loads the classes whose static fields register the built-in entries (Blocks, Items, ...).
    public static void bootStrap() {
        // The game also freezes the built-in registries afterwards, making later writes throw, and
        // reports any left empty.
        LOADERS.values().forEach(Supplier::get);
    }

    @SuppressWarnings("unchecked")
    public static <V, T extends V> T register(Registry<V> registry, String id, T value) {
        ((WritableRegistry<V>) registry).m_203505_(ResourceKey.m_135785_(registry.key, new ResourceLocation(id)), value, Lifecycle.stable());
        return value;
    }

    public abstract ResourceLocation m_7981_(T value);

    public abstract Set<Map.Entry<ResourceKey<T>, T>> m_6579_();

    public abstract Stream<Pair<TagKey<T>, HolderSet.Named<T>>> m_203612_();

    @Override
    public String toString() {
        return "Registry[" + this.key.m_135782_() + "]";
    }

    @FunctionalInterface
    interface RegistryBootstrap<T> {
        T run(Registry<T> registry);
    }
}
