// Stand-in for Vault Hunters (iskallia.vault.core.event.common.ServerTickEvent): only the members the mod uses.
package iskallia.vault.core.event.common;

import iskallia.vault.core.event.Event;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public class ServerTickEvent extends Event<ServerTickEvent, TickEvent.ServerTickEvent> {
    public static final ServerTickEvent INSTANCE = new ServerTickEvent();

    static {
        MinecraftForge.EVENT_BUS.addListener((TickEvent.ServerTickEvent event) -> INSTANCE.invoke(event));
    }
}
