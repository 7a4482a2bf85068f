/*
 * Lets callers ask whether a level's spawn search was skipped, and run it.
 */
package dev.syrelin.vhaccelerator.spawn;

import net.minecraft.server.level.ServerLevel;

public interface SpawnSearchAccess {
    boolean vha$spawnSearchSkipped();

    void vha$searchSpawnLocation(ServerLevel level);
}
