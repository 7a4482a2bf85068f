// Stand-in for Forge 40 (1.18.2) (net.minecraftforge.network.NetworkHooks): only the members the mod uses.
package net.minecraftforge.network;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.network.Connection;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

public class NetworkHooks {
    private static final Map<Connection, ConnectionData> DATA = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<Connection, Connection> PEERS = Collections.synchronizedMap(new WeakHashMap<>());

    public static ConnectionData getConnectionData(Connection connection) {
        return DATA.get(connection);
    }

    // The login handshake of an in-process client and server connection: both ends announce their
    // channels (all of this process), each accepts the other's versions or the login fails, and
    // the two ends are linked so channel messages pass between them.
    public static synchronized boolean handshake(Connection client, Connection server) {
        Map<ResourceLocation, String> channels = new LinkedHashMap<>();
        synchronized (NetworkRegistry.class) {
            for (SimpleChannel channel : NetworkRegistry.CHANNELS.values()) {
                if (!channel.acceptsVersions()) return false;
                channels.put(channel.getName(), channel.getVersion());
            }
        }
        DATA.put(client, new ConnectionData(channels));
        // Both ends get the same channel map, because one process registers both; Forge fills each
        // from what the remote side sent.
        DATA.put(server, new ConnectionData(channels));
        PEERS.put(client, server);
        PEERS.put(server, client);
        return true;
    }

    public static Connection getPeer(Connection connection) {
        return PEERS.get(connection);
    }
}
