// Stand-in for Forge 40 (1.18.2) (net.minecraftforge.forgespi.language.IModInfo): only the members the mod uses.
package net.minecraftforge.forgespi.language;

public interface IModInfo {
    String getModId();

    IModFileInfo getOwningFile();
}
