// Stand-in for Forge 40 (1.18.2) (net.minecraftforge.fml.loading.LoadingModList): only the members the mod uses.
package net.minecraftforge.fml.loading;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Host;
import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;
import net.minecraftforge.fml.loading.moddiscovery.ModInfo;

// The mods found at launch: one file per installed mod (host.Host.installedMods); a @Mod class of
// host.Host.modClasses gives its mod's file the folder or jar the class comes from.
public class LoadingModList {
    private static LoadingModList instance;
    private final Map<String, ModFileInfo> files = new LinkedHashMap<>();

    private LoadingModList() {
        for (String modClass : Host.modClasses) {
            String resource = modClass.replace('.', '/') + ".class";
            String id = (String) ModFileInfo.annotation(bytes(resource), "Lnet/minecraftforge/fml/common/Mod;").get("value");
            // The version comes from Host.installedMods, or "0" when the id is absent there; Forge
            // reads it from the mod's mods.toml.
            ModFileInfo file = new ModFileInfo(rootOf(Host.gameLoader.getResource(resource), resource), Host.installedMods.getOrDefault(id, "0"));
            file.getMods().add(new ModInfo(id, file.versionString(), file, modClass));
            files.put(id, file);
        }
        Host.installedMods.forEach((id, version) -> files.computeIfAbsent(id, k -> {
            // The path is built from id and version and need not exist on disk, whereas Forge
            // lists files it actually located.
            ModFileInfo file = new ModFileInfo(FMLPaths.MODSDIR.get().resolve(id + "-" + version + ".jar"), version);
            file.getMods().add(new ModInfo(id, version, file, null));
            return file;
        }));
    }

    public static synchronized LoadingModList get() {
        if (instance == null) instance = new LoadingModList();
        return instance;
    }

    public List<ModFileInfo> getModFiles() {
        return new ArrayList<>(files.values());
    }

    public ModFileInfo getModFileById(String modid) {
        return files.get(modid);
    }

    public List<ModInfo> getMods() {
        return files.values().stream().flatMap(file -> file.getMods().stream()).map(ModInfo.class::cast).toList();
    }

    // Discovery problems; the launch's mod list is given, so there are none.
    public List<Exception> getErrors() {
        return List.of();
    }

    private static byte[] bytes(String resource) {
        try (InputStream in = Host.gameLoader.getResourceAsStream(resource)) {
            if (in == null) throw new IllegalStateException("Mod class not found: " + resource);
            return in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Path rootOf(URL url, String resource) {
        try {
            String spec = url.toString();
            if (spec.startsWith("jar:")) return Paths.get(URI.create(spec.substring(4, spec.indexOf("!/"))));
            Path path = Paths.get(url.toURI());
            for (int i = resource.split("/").length; i > 0; i--) path = path.getParent();
            return path;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot locate " + resource, e);
        }
    }
}
