// Stand-in for Forge 40 (1.18.2) (net.minecraftforge.event.server.ServerStoppedEvent): only the members the mod uses.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStoppedEvent extends ServerLifecycleEvent {
    public ServerStoppedEvent(MinecraftServer server) {
        super(server);
    }
}
