// Stand-in for Forge 40 for 1.18.2 (net.minecraftforge.client.event.ClientPlayerNetworkEvent): only the members the mod uses.
package net.minecraftforge.client.event;

import net.minecraft.network.Connection;
import net.minecraftforge.eventbus.api.Event;

public class ClientPlayerNetworkEvent extends Event {
    private final Connection connection;

    public ClientPlayerNetworkEvent(Connection connection) {
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }

    public static class LoggedInEvent extends ClientPlayerNetworkEvent {
        public LoggedInEvent(Connection connection) {
            super(connection);
        }
    }

    public static class LoggedOutEvent extends ClientPlayerNetworkEvent {
        public LoggedOutEvent(Connection connection) {
            super(connection);
        }
    }
}
