// Stand-in for Forge 40 (1.18.2) (net.minecraftforge.event.server.ServerStartingEvent): only the members the mod uses.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStartingEvent extends ServerLifecycleEvent {
    public ServerStartingEvent(MinecraftServer server) {
        super(server);
    }
}
