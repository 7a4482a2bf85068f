// Stand-in for KubeJS (dev.latvian.mods.kubejs.script.ScriptManager): only the members the mod uses.
package dev.latvian.mods.kubejs.script;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class ScriptManager {
    public final Path directory;
    public final Map<String, String> scripts = new LinkedHashMap<>();
    private final List<Path> files = new ArrayList<>();

    public ScriptManager(Path directory) {
        this.directory = directory;
    }

    public void loadFromDirectory() {
        files.clear();
        if (Files.isDirectory(directory)) {
            try (Stream<Path> walk = Files.walk(directory)) {
                walk.filter(path -> path.toString().endsWith(".js")).sorted().forEach(files::add);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /**
     * Only reads each script's text into scripts, keyed by its path relative to the directory;
     * KubeJS's loading also evaluates scripts with Rhino.
     */
    public void load() {
        scripts.clear();
        loadFromDirectory();
        try {
            for (Path file : files) {
                scripts.put(directory.relativize(file).toString(), Files.readString(file));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
