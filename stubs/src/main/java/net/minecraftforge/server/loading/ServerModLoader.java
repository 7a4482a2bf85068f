// Stand-in for Forge 40 (1.18.2) (net.minecraftforge.server.loading.ServerModLoader): only the members the mod uses.
package net.minecraftforge.server.loading;

import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.ModWorkManager;

public class ServerModLoader {
    private static final Runnable NO_TICK = () -> { };

    public static void load() {
        // Failures propagate from here; Forge's loader catches them and records errors.
        ModLoader.get().gatherAndInitializeMods(ModWorkManager.syncExecutor(), ModWorkManager.parallelExecutor(), NO_TICK);
        ModLoader.get().loadMods(ModWorkManager.syncExecutor(), ModWorkManager.parallelExecutor(), NO_TICK);
        ModLoader.get().finishMods(ModWorkManager.syncExecutor(), ModWorkManager.parallelExecutor(), NO_TICK);
    }
}
