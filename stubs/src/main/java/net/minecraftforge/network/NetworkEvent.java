// Stand-in for Forge 40 (1.18.2) (net.minecraftforge.network.NetworkEvent): only the members the mod uses.
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.apache.logging.log4j.LogManager;

/**
 * Unlike Forge's NetworkEvent, this class is not an Event and carries only Context, with no
 * payload or event subclasses.
 */
public class NetworkEvent {
    public static class Context {
        private final Connection networkManager;
        private final NetworkDirection direction;
        private boolean packetHandled;

        public Context(Connection networkManager, NetworkDirection direction) {
            this.networkManager = networkManager;
            this.direction = direction;
        }

        public Connection getNetworkManager() {
            return networkManager;
        }

        public void setPacketHandled(boolean packetHandled) {
            this.packetHandled = packetHandled;
        }

        public boolean getPacketHandled() {
            return packetHandled;
        }

        // Runs the work on the receiving side's main thread: the server's or the client's loop.
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            Object loop = direction == NetworkDirection.PLAY_TO_SERVER
                    ? ServerLifecycleHooks.getCurrentServer() : net.minecraft.client.Minecraft.m_91087_();
            return CompletableFuture.runAsync(work, loop instanceof Executor executor ? executor : Runnable::run).whenComplete((ignored, failure) -> {
                if (failure != null) LogManager.getLogger().error("Network work failed", failure);
            });
        }

        public ServerPlayer getSender() {
            return networkManager.m_129538_() instanceof ServerGamePacketListenerImpl listener ? listener.f_9743_ : null;
        }
    }
}
