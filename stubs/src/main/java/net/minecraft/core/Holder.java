// Stand-in for Minecraft 1.18.2 (net.minecraft.core.Holder): only the members the mod uses.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;

public interface Holder<T> {
    T m_203334_();

    boolean m_203633_();

    Optional<ResourceKey<T>> m_203543_();

    static <T> Holder<T> direct(T value) {
        return new Direct<>(value);
    }

    record Direct<T>(T m_203334_) implements Holder<T> {
        @Override
        public boolean m_203633_() {
            return true;
        }

        @Override
        public Optional<ResourceKey<T>> m_203543_() {
            return Optional.empty();
        }
    }

    class Reference<T> implements Holder<T> {
        final Registry<T> registry;
        ResourceKey<T> key;
        T value;

        Reference(Registry<T> registry, ResourceKey<T> key, T value) {
            this.registry = registry;
            this.key = key;
            this.value = value;
        }

        public static <T> Reference<T> m_205766_(Registry<T> registry, ResourceKey<T> key) {
            return new Reference<>(registry, key, null);
        }

        /**
         * Always overwrites; the game throws when an intrusive holder is rebound to a different
         * value.
         */
        void bind(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public T m_203334_() {
            if (this.value == null) throw new IllegalStateException("Trying to access unbound value '" + this.key + "' from registry " + this.registry);
            return this.value;
        }

        @Override
        public boolean m_203633_() {
            return this.key != null && this.value != null;
        }

        @Override
        public Optional<ResourceKey<T>> m_203543_() {
            return Optional.ofNullable(this.key);
        }

        @Override
        public String toString() {
            return "Reference{" + this.key + "=" + this.value + "}";
        }
    }
}
