// Stand-in for Forge 40 (1.18.2) (net.minecraftforge.forgespi.language.IModFileInfo): only the members the mod uses.
package net.minecraftforge.forgespi.language;

import java.util.List;

import net.minecraftforge.forgespi.locating.IModFile;

public interface IModFileInfo {
    List<IModInfo> getMods();

    IModFile getFile();

    String versionString();
}
