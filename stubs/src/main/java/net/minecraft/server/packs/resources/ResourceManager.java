// Stand-in for Minecraft 1.18.2 (net.minecraft.server.packs.resources.ResourceManager): only the members the mod uses.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;

public interface ResourceManager {
    Stream<PackResources> m_7536_();

    Resource m_142591_(ResourceLocation location) throws IOException;

    boolean m_7165_(ResourceLocation location);

    List<Resource> m_7396_(ResourceLocation location) throws IOException;

    Collection<ResourceLocation> m_6540_(String path, Predicate<String> filter);

    enum Empty implements ResourceManager {
        INSTANCE;

        @Override
        public Stream<PackResources> m_7536_() {
            return Stream.empty();
        }

        @Override
        public Resource m_142591_(ResourceLocation location) throws IOException {
            throw new FileNotFoundException(location.toString());
        }

        @Override
        public boolean m_7165_(ResourceLocation location) {
            return false;
        }

        @Override
        public List<Resource> m_7396_(ResourceLocation location) throws IOException {
            throw new FileNotFoundException(location.toString());
        }

        @Override
        public Collection<ResourceLocation> m_6540_(String path, Predicate<String> filter) {
            // Returns an empty list where the real empty manager returns an empty set.
            return List.of();
        }
    }
}
