/*
 * Early boolean lookups in vhaccelerator-common.toml. The first bool call parses the file through
 * read and caches the result in values, and later calls look up in that cache. The package-private
 * read and bool overloads are shared with BootstrapClientConfig.
 */
package dev.syrelin.vhaccelerator.bootstrap;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.toml.TomlParser;

import java.io.Reader;
import java.nio.file.Files;
import java.util.List;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Reads the common TOML directly, before Forge's config system is up (mixin plugin time). The file
 * is parsed once per launch, so every early reader sees the values the launch started with.
 */
public final class BootstrapCommonConfig {
    private static volatile UnmodifiableConfig values;

    private BootstrapCommonConfig() {
    }

    /** The value at section.key, or fallback when the file, the key or a boolean there is missing. */
    public static boolean bool(String section, String key, boolean fallback) {
        UnmodifiableConfig current = values;
        if (current == null) {
            values = current = read("vhaccelerator-common.toml");
        }
        return bool(current, section, key, fallback);
    }

    static boolean bool(UnmodifiableConfig config, String section, String key, boolean fallback) {
        // Looks up the nested path [section, key]; a value of another type, such as the string
        // "true", also yields fallback.
        return config.get(List.of(section, key)) instanceof Boolean value ? value : fallback;
    }

    /** Parses config/fileName; an absent or unreadable file (first launch) leaves every reader on its fallback. */
    static UnmodifiableConfig read(String fileName) {
        try (Reader reader = Files.newBufferedReader(FMLPaths.GAMEDIR.get().resolve("config").resolve(fileName))) {
            return new TomlParser().parse(reader);
        } catch (Exception unreadable) {
            // A parse error lands here too, and the empty in-memory config makes every lookup
            // miss.
            return Config.inMemory();
        }
    }
}
