// Stand-in for Forge 40 (1.18.2) (net.minecraftforge.event.server.ServerAboutToStartEvent): only the members the mod uses.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerAboutToStartEvent extends ServerLifecycleEvent {
    public ServerAboutToStartEvent(MinecraftServer server) {
        super(server);
    }
}
