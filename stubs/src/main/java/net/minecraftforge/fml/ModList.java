// Stand-in for Forge 40 (1.18.2) (net.minecraftforge.fml.ModList): only the members the mod uses.
package net.minecraftforge.fml;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraftforge.forgespi.language.IModFileInfo;

public class ModList {
    private static ModList instance;
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();
    private final List<IModFileInfo> files;

    ModList(List<? extends ModContainer> containers, List<IModFileInfo> files) {
        containers.forEach(c -> mods.put(c.getModId(), c));
        this.files = files;
    }

    // Null until the mod loader has gathered the mods.
    public static ModList get() {
        return instance;
    }

    static void set(ModList list) {
        instance = list;
    }

    public boolean isLoaded(String modId) {
        return mods.containsKey(modId);
    }

    public void forEachModContainer(BiConsumer<String, ModContainer> consumer) {
        mods.forEach(consumer);
    }

    public List<IModFileInfo> getModFiles() {
        return files;
    }
}
