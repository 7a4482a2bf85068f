// Stand-in for ModLauncher 9 (cpw.mods.modlauncher.api.INameMappingService): only the members the mod uses.
package cpw.mods.modlauncher.api;

public interface INameMappingService {
    enum Domain { CLASS, METHOD, FIELD }
}
