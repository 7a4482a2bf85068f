// Stand-in for Minecraft 1.18.2 (net.minecraft.client.gui.screens.multiplayer.ServerSelectionList): only the members the mod uses.
package net.minecraft.client.gui.screens.multiplayer;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.Optional;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;

import net.minecraft.client.multiplayer.resolver.ResolvedServerAddress;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.client.multiplayer.resolver.ServerNameResolver;

public class ServerSelectionList {
    /**
     * Minecraft's pinger pool also gives its threads an uncaught-exception handler that logs
     * failures; this stub's thread factory sets none.
     */
    static final ThreadPoolExecutor f_99757_ = new ScheduledThreadPoolExecutor(5,
            new ThreadFactoryBuilder().setNameFormat("Server Pinger #%d").setDaemon(true).build());
    private final ServerNameResolver resolver;

    public ServerSelectionList(ServerNameResolver resolver) {
        this.resolver = resolver;
    }

    // Each listed server is pinged on the pinger pool: first its address is resolved.
    public Future<Optional<ResolvedServerAddress>> ping(ServerAddress address) {
        return f_99757_.submit(() -> resolver.resolveAddress(address));
    }
}
