// Stand-in for Minecraft 1.18.2 (net.minecraft.core.HolderSet): only the members the mod uses.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.tags.TagKey;

public interface HolderSet<T> {
    Stream<Holder<T>> m_203614_();

    class Named<T> implements HolderSet<T> {
        private final Registry<T> registry;
        private final TagKey<T> key;
        private final List<Holder<T>> contents = new ArrayList<>();

        Named(Registry<T> registry, TagKey<T> key) {
            this.registry = registry;
            this.key = key;
        }

        @Override
        public Stream<Holder<T>> m_203614_() {
            // Nothing in this stub ever adds to contents, so the stream is always empty; in
            // Minecraft, the tag's holders are bound into the set when the registry loads its
            // tags.
            return List.copyOf(this.contents).stream();
        }

        @Override
        public String toString() {
            return "NamedSet(" + this.key + ")" + this.contents + " in " + this.registry;
        }
    }
}
