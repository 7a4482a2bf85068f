// Stand-in for Forge 40 (1.18.2) (net.minecraftforge.fml.util.ObfuscationReflectionHelper): only the members the mod uses.
package net.minecraftforge.fml.util;

import cpw.mods.modlauncher.api.INameMappingService;

public class ObfuscationReflectionHelper {
    // Runtime names are the SRG names here, so a name maps to itself.
    public static String remapName(INameMappingService.Domain domain, String name) {
        return name;
    }
}
