// Stand-in for Vault Hunters (iskallia.vault.core.world.storage.VirtualWorld): only the members the mod uses.
package iskallia.vault.core.world.storage;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

public class VirtualWorld extends ServerLevel {
    private volatile boolean markedForDeletion;

    public VirtualWorld(MinecraftServer server, ResourceKey<Level> dimension, Holder<Biome> biome) {
        super(server, dimension, biome);
    }

    public boolean isMarkedForDeletion() {
        return markedForDeletion;
    }

    public void markForDeletion() {
        markedForDeletion = true;
    }
}
