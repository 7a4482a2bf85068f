// Stand-in for Forge 40 (1.18.2) (net.minecraftforge.network.simple.SimpleChannel): only the members the mod uses.
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import io.netty.buffer.Unpooled;

import org.apache.logging.log4j.LogManager;

import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.ConnectionData;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkHooks;

// A channel of indexed messages. A message is encoded into a buffer (index byte, then its fields),
// carried to the peer of the connection (see NetworkHooks.handshake), decoded there and handed to
// its consumer with a context for the receiving end.
public class SimpleChannel {
    private final ResourceLocation name;
    private final Supplier<String> version;
    private final Predicate<String> clientAcceptedVersions;
    private final Predicate<String> serverAcceptedVersions;
    private final Map<Integer, Message<?>> byIndex = new HashMap<>();
    private final Map<Class<?>, Message<?>> byType = new HashMap<>();

    public SimpleChannel(ResourceLocation name, Supplier<String> version, Predicate<String> clientAcceptedVersions, Predicate<String> serverAcceptedVersions) {
        this.name = name;
        this.version = version;
        this.clientAcceptedVersions = clientAcceptedVersions;
        this.serverAcceptedVersions = serverAcceptedVersions;
    }

    public ResourceLocation getName() {
        return name;
    }

    public String getVersion() {
        return version.get();
    }

    // Both ends run the same channel here, so each must accept the other's (equal) version.
    public boolean acceptsVersions() {
        return clientAcceptedVersions.test(getVersion()) && serverAcceptedVersions.test(getVersion());
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int index, NetworkDirection direction) {
        return new MessageBuilder<>(this, type, index, direction);
    }

    private synchronized void add(Message<?> message) {
        if (byIndex.putIfAbsent(message.index, message) != null) throw new IllegalArgumentException("Duplicate message index " + message.index + " on " + name);
        byType.put(message.type, message);
    }

    public boolean isRemotePresent(Connection connection) {
        ConnectionData data = NetworkHooks.getConnectionData(connection);
        return data != null && data.getChannels().containsKey(name);
    }

    public <M> void sendTo(M message, Connection connection, NetworkDirection direction) {
        Connection peer = NetworkHooks.getPeer(connection);
        if (peer == null || !connection.m_129536_()) return;
        @SuppressWarnings("unchecked")
        Message<M> sent = (Message<M>) byType.get(message.getClass());
        if (sent == null) throw new IllegalArgumentException("Unregistered message " + message.getClass().getName() + " on " + name);
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        buffer.writeByte(sent.index);
        sent.encoder.accept(message, buffer);
        // Forge wraps the buffer in a custom payload packet and sends it through the connection,
        // so the other side decodes it later on its own network thread; this stub decodes it and
        // runs the consumer at once, on the sender's thread, against the peer connection.
        receive(buffer, peer, direction);
    }

    private <M> void receive(FriendlyByteBuf buffer, Connection receiver, NetworkDirection direction) {
        @SuppressWarnings("unchecked")
        Message<M> message = (Message<M>) byIndex.get((int) buffer.readUnsignedByte());
        if (message == null || message.direction != direction) {
            throw new IllegalStateException("Message not accepted on " + name + " in direction " + direction);
        }
        M decoded = message.decoder.apply(buffer);
        NetworkEvent.Context context = new NetworkEvent.Context(receiver, direction);
        message.consumer.accept(decoded, () -> context);
        if (!context.getPacketHandled()) LogManager.getLogger().warn("Unhandled message {} on {}", decoded, name);
    }

    private record Message<M>(int index, Class<M> type, NetworkDirection direction, BiConsumer<M, FriendlyByteBuf> encoder,
                              Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {
    }

    public static class MessageBuilder<M> {
        private final SimpleChannel channel;
        private final Class<M> type;
        private final int index;
        private final NetworkDirection direction;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;

        MessageBuilder(SimpleChannel channel, Class<M> type, int index, NetworkDirection direction) {
            this.channel = channel;
            this.type = type;
            this.index = index;
            this.direction = direction;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) {
            this.decoder = decoder;
            return this;
        }

        public MessageBuilder<M> consumer(BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {
            this.consumer = consumer;
            return this;
        }

        public void add() {
            channel.add(new Message<>(index, type, direction, encoder, decoder, consumer));
        }
    }
}
