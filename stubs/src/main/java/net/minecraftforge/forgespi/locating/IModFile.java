// Stand-in for Forge 40 (1.18.2) (net.minecraftforge.forgespi.locating.IModFile): only the members the mod uses.
package net.minecraftforge.forgespi.locating;

import java.nio.file.Path;

import cpw.mods.jarhandling.SecureJar;

public interface IModFile {
    Path getFilePath();

    SecureJar getSecureJar();
}
