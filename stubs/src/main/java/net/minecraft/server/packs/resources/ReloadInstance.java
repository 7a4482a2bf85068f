// Stand-in for Minecraft 1.18.2 (net.minecraft.server.packs.resources.ReloadInstance): only the members the mod uses.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;

public interface ReloadInstance {
    CompletableFuture<?> done();
}
