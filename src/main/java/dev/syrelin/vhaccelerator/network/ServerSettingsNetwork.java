/*
 * Carries server settings requests from a client to the server and the replies back, over one
 * Forge SimpleChannel. register builds the channel once, with message 0 as the Request sent to the
 * server and message 1 as the Reply sent to the client; both handlers move their work to the main
 * thread with enqueueWork. request needs compatible to hold on the connection, and the server
 * handler checks it again before answering. Replies go to whatever callback receiveOnClient last
 * installed, a no-op until then.
 */
package dev.syrelin.vhaccelerator.network;

import dev.syrelin.vhaccelerator.VHAccelerator;
import dev.syrelin.vhaccelerator.config.ForgeServerSettings;
import dev.syrelin.vhaccelerator.config.ServerSettingsService;

import java.util.function.BiConsumer;

import net.minecraft.network.Connection;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.ConnectionData;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public final class ServerSettingsNetwork {
    public static final ResourceLocation NAME =
        new ResourceLocation("vhaccelerator", "server_settings_v1");
    public static final String VERSION = "1";

    private static SimpleChannel channel;
    /**
     * Replaced by receiveOnClient; the default drops replies.
     */
    private static BiConsumer<Connection, ServerSettingsProtocol.Reply> receiver =
        (ignored, ignoredReply) -> {
        };

    private ServerSettingsNetwork() {
    }

    /**
     * Accepts any remote version, absent included, so this channel never blocks a connection;
     * version matching is done per connection by compatible.
     */
    public static boolean acceptsRemote(String version) {
        return true;
    }

    public static boolean compatibleVersion(String version) {
        return VERSION.equals(version);
    }

    /**
     * synchronized plus the null check make repeated calls register the channel only once.
     */
    public static synchronized void register() {
        if (channel != null) return;
        channel = NetworkRegistry.newSimpleChannel(
            NAME, () -> VERSION,
            ServerSettingsNetwork::acceptsRemote,
            ServerSettingsNetwork::acceptsRemote);
        channel.messageBuilder(ServerSettingsProtocol.Request.class, 0, NetworkDirection.PLAY_TO_SERVER)
            .encoder(ServerSettingsProtocol::encodeRequest)
            .decoder(ServerSettingsProtocol::decodeRequest)
            .consumer((request, contextSupplier) -> {
                NetworkEvent.Context context = contextSupplier.get();
                context.enqueueWork(() -> {
                    ServerPlayer player = context.getSender();
                    // Requests with no sender, with m_129536_() false, or from a connection that
                    // fails compatible are dropped without any reply.
                    if (player == null || !context.getNetworkManager().m_129536_()
                        || !compatible(context.getNetworkManager())) return;
                    ServerSettingsService.Result result;
                    try {
                        // When m_20310_(4) is false the reply is DENIED and ServerSettingsService
                        // is not called; otherwise the same check is passed to the service as a
                        // supplier.
                        result = !player.m_20310_(4)
                            ? ServerSettingsService.Result.failure(
                            ServerSettingsService.Status.DENIED)
                            : ServerSettingsService.handle(
                            () -> player.m_20310_(4),
                            player.m_36316_().getName(),
                            request.changes(),
                            new ForgeServerSettings());
                    } catch (RuntimeException failure) {
                        // A failure inside the service is logged and answered as SAVE_FAILED, so
                        // the client still gets a reply.
                        VHAccelerator.LOGGER.warn("Server settings request failed", failure);
                        result = ServerSettingsService.Result.failure(
                            ServerSettingsService.Status.SAVE_FAILED);
                    }
                    // The reply reuses the request id so the client can match it to its request.
                    channel.sendTo(
                        new ServerSettingsProtocol.Reply(request.id(), result),
                        context.getNetworkManager(), NetworkDirection.PLAY_TO_CLIENT);
                });
                context.setPacketHandled(true);
            }).add();
        channel.messageBuilder(ServerSettingsProtocol.Reply.class, 1, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(ServerSettingsProtocol::encodeReply)
            .decoder(ServerSettingsProtocol::decodeReply)
            .consumer((reply, contextSupplier) -> {
                NetworkEvent.Context context = contextSupplier.get();
                context.enqueueWork(() ->
                    receiver.accept(context.getNetworkManager(), reply));
                context.setPacketHandled(true);
            }).add();
    }

    public static boolean compatible(Connection connection) {
        if (channel == null || connection == null) return false;
        ConnectionData data = NetworkHooks.getConnectionData(connection);
        // getChannels().get(NAME) is the version the remote advertised; compatibleVersion gives
        // false for null, so a remote without this channel fails here.
        return data != null && compatibleVersion(data.getChannels().get(NAME))
            && channel.isRemotePresent(connection);
    }

    public static void receiveOnClient(
        BiConsumer<Connection, ServerSettingsProtocol.Reply> callback) {
        receiver = callback;
    }

    public static void request(Connection connection, ServerSettingsProtocol.Request request) {
        // Throws when register has not run or the connection fails compatible.
        if (!compatible(connection))
            throw new IllegalStateException("Server settings channel unavailable");
        channel.sendTo(request, connection, NetworkDirection.PLAY_TO_SERVER);
    }
}
