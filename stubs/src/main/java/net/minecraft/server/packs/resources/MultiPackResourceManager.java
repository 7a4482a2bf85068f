// Stand-in for Minecraft 1.18.2 (net.minecraft.server.packs.resources.MultiPackResourceManager): only the members the mod uses.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;

// The server's data packs: here the game's built-in one, the data/<namespace>/ folders next to data/.mcassetsroot on the
// class path.
public class MultiPackResourceManager implements ResourceManager {
    private final Path root;

    public MultiPackResourceManager() {
        try {
            URI marker = MultiPackResourceManager.class.getResource("/data/.mcassetsroot").toURI();
            if (marker.getScheme().equals("jar")) FileSystems.newFileSystem(marker, Map.of());
            this.root = Path.of(marker).getParent();
        } catch (Exception e) {
            throw new IllegalStateException("Built-in data pack unavailable", e);
        }
    }

    private Path file(ResourceLocation location) {
        return this.root.resolve(location.m_135827_()).resolve(location.m_135815_());
    }

    /**
     * Lists no packs even though resources come from the built-in one; Minecraft lists every pack
     * in use.
     */
    @Override
    public Stream<PackResources> m_7536_() {
        return Stream.empty();
    }

    @Override
    public Resource m_142591_(ResourceLocation location) throws IOException {
        InputStream input = Files.newInputStream(file(location));
        return new Resource() {
            @Override
            public String m_7816_() {
                return "vanilla";
            }

            @Override
            public InputStream m_6679_() {
                return input;
            }

            @Override
            public void close() throws IOException {
                input.close();
            }
        };
    }

    @Override
    public boolean m_7165_(ResourceLocation location) {
        return Files.isRegularFile(file(location));
    }

    /**
     * Gives just the one built-in copy; Minecraft returns one resource per pack that has the
     * location, in pack order.
     */
    @Override
    public List<Resource> m_7396_(ResourceLocation location) throws IOException {
        return List.of(m_142591_(location));
    }

    // Every data/<namespace>/<path>/... file whose name passes the filter.
    @Override
    public Collection<ResourceLocation> m_6540_(String path, Predicate<String> filter) {
        try (Stream<Path> files = Files.walk(this.root)) {
            return files.filter(file -> Files.isRegularFile(file) && filter.test(file.getFileName().toString()))
                    .map(this.root::relativize).filter(file -> file.getNameCount() > 1)
                    .map(file -> new ResourceLocation(file.getName(0).toString(), file.subpath(1, file.getNameCount()).toString()))
                    .filter(location -> location.m_135815_().startsWith(path + "/")).toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
