// Stand-in for Forge 40 (1.18.2) (net.minecraftforge.fml.config.ConfigTracker): only the members the mod uses.
package net.minecraftforge.fml.config;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.core.file.FileConfig;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;

import net.minecraftforge.fml.event.config.ModConfigEvent;

// Opens every registered config of a type as <dir>/<file name> (a TOML file, created with the
// defaults when absent or corrected when values are missing or invalid), then posts Loading.
public class ConfigTracker {
    public static final ConfigTracker INSTANCE = new ConfigTracker();
    private final Map<ModConfig.Type, List<ModConfig>> configSets = new EnumMap<>(ModConfig.Type.class);

    synchronized void trackConfig(ModConfig config) {
        configSets.computeIfAbsent(config.getType(), t -> new ArrayList<>()).add(config);
    }

    public synchronized void loadConfigs(ModConfig.Type type, Path configBasePath) {
        for (ModConfig config : configSets.getOrDefault(type, List.of())) {
            Path file = configBasePath.resolve(config.getFileName());
            try {
                Files.createDirectories(file.getParent());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            CommentedFileConfig data = CommentedFileConfig.builder(file, TomlFormat.instance())
                    .sync().preserveInsertionOrder().writingMode(WritingMode.REPLACE).build();
            // No file watch is set up, unlike Forge, so editing the file while running never posts
            // ModConfigEvent.Reloading.
            data.load();
            config.setConfigData(data);
            config.fireEvent(new ModConfigEvent.Loading(config));
        }
    }

    public synchronized void unloadConfigs(ModConfig.Type type) {
        for (ModConfig config : configSets.getOrDefault(type, List.of())) {
            if (config.getConfigData() instanceof FileConfig file) file.close();
            config.setConfigData(null);
        }
    }
}
