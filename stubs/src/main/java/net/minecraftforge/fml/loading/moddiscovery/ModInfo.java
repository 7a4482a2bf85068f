// Stand-in for Forge 40 (1.18.2) (net.minecraftforge.fml.loading.moddiscovery.ModInfo): only the members the mod uses.
package net.minecraftforge.fml.loading.moddiscovery;

import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;

public class ModInfo implements IModInfo {
    private final String modId;
    private final String version;
    private final ModFileInfo owningFile;
    private final String modClass;

    public ModInfo(String modId, String version, ModFileInfo owningFile, String modClass) {
        this.modId = modId;
        this.version = version;
        this.owningFile = owningFile;
        this.modClass = modClass;
    }

    @Override
    public String getModId() {
        return modId;
    }

    // The version as declared (the real type is a Maven ArtifactVersion; only its text is used).
    public String getVersion() {
        return version;
    }

    @Override
    public IModFileInfo getOwningFile() {
        return owningFile;
    }

    // The @Mod class FML constructs for this mod, or null for a mod without one.
    public String getModClass() {
        return modClass;
    }
}
