// Stand-in for Forge 40 (1.18.2) (net.minecraftforge.fml.loading.FMLPaths): only the members the mod uses.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

import host.Host;

public enum FMLPaths {
    GAMEDIR(""), MODSDIR("mods"), CONFIGDIR("config");

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        return Host.gameDir.resolve(relative);
    }
}
