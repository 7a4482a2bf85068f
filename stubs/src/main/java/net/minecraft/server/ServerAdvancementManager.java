// Stand-in for Minecraft 1.18.2 (net.minecraft.server.ServerAdvancementManager): only the members the mod uses.
package net.minecraft.server;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds no advancements here, unlike Minecraft's manager.
 */
public class ServerAdvancementManager {
    final Set<PlayerAdvancements> listeners = ConcurrentHashMap.newKeySet();
}
