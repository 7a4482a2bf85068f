// Stand-in for Forge 40 (1.18.2) (net.minecraftforge.event.server.ServerStartedEvent): only the members the mod uses.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStartedEvent extends ServerLifecycleEvent {
    public ServerStartedEvent(MinecraftServer server) {
        super(server);
    }
}
