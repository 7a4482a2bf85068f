package dev.syrelin.vhaccelerator;

import host.Host;
import host.Launcher;
import host.StandInClient;
import host.StandInServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.server.dedicated.DedicatedServer;

/**
 * Starts the stand-in launcher the way its main does, once per test JVM (each test class runs in a JVM of its own), in a
 * fresh game directory whose config files hold the given TOML text.
 */
public final class TestLaunch {
    private static Path gameDir;

    private TestLaunch() {
    }

    /** The dedicated server, booted with this common TOML text (empty: all defaults). */
    public static DedicatedServer server(String commonToml) throws Exception {
        return server(commonToml, Map.of());
    }

    /** As {@link #server(String)}, with installed mods changed first (a null version removes the mod). */
    public static DedicatedServer server(String commonToml, Map<String, String> modChanges) throws Exception {
        boot(false, commonToml, "");
        modChanges.forEach((id, version) -> {
            if (version == null) {
                Host.installedMods.remove(id);
            } else {
                Host.installedMods.put(id, version);
            }
        });
        return StandInServer.start();
    }

    /** The physical client, booted with these common and client TOML texts, joined to a world. */
    public static Minecraft client(String commonToml, String clientToml) throws Exception {
        boot(true, commonToml, clientToml);
        return StandInClient.start();
    }

    public static Path gameDir() {
        return gameDir;
    }

    private static synchronized void boot(boolean client, String commonToml, String clientToml) throws Exception {
        if (gameDir != null) {
            return;
        }
        gameDir = Files.createTempDirectory("vha-test-");
        Path config = Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(config.resolve("vhaccelerator-common.toml"), commonToml);
        Files.writeString(config.resolve("vhaccelerator-client.toml"), clientToml);
        Launcher.boot(client, gameDir);
    }
}
