/*
 * Defines the byte layout of settings requests and replies and the checks applied when reading
 * them. A request is a long id, a count and that many pairs of key and tagged value; a reply adds
 * a status, a row per key with current and default values, an optional min/max pair and a restart
 * flag, then a list of restart keys. Decoding limits every count to 0..MAX_KEYS and keys to
 * MAX_KEY_LENGTH, rejects duplicate keys and unknown tags, and refuses a non-OK reply that carries
 * rows or restart keys.
 */
package dev.syrelin.vhaccelerator.network;

import dev.syrelin.vhaccelerator.config.ServerSettingsService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;

public final class ServerSettingsProtocol {
    public static final int MAX_KEYS = 256;
    public static final int MAX_KEY_LENGTH = 128;

    public record Request(long id, Map<String, Object> changes) {
        public Request {
            // Map.copyOf gives an unmodifiable copy and throws on null keys or values, so a
            // Request never holds nulls.
            changes = Map.copyOf(changes);
        }
    }

    public record Reply(long id, ServerSettingsService.Result result) {
    }

    private ServerSettingsProtocol() {
    }

    public static void encodeRequest(Request request, FriendlyByteBuf buffer) {
        buffer.writeLong(request.id());
        // The count written here is read back by count, which rejects anything above MAX_KEYS.
        buffer.m_130130_(request.changes().size());
        request.changes().forEach((key, value) -> {
            buffer.m_130072_(key, MAX_KEY_LENGTH);
            writeValue(buffer, value);
        });
    }

    public static Request decodeRequest(FriendlyByteBuf buffer) {
        long id = buffer.readLong();
        int size = count(buffer);
        Map<String, Object> changes = new LinkedHashMap<>();
        for (int i = 0; i < size; i++) {
            String key = buffer.m_130136_(MAX_KEY_LENGTH);
            if (changes.put(key, readValue(buffer)) != null)
                throw new IllegalArgumentException("Duplicate setting key");
        }
        return new Request(id, changes);
    }

    public static void encodeReply(Reply reply, FriendlyByteBuf buffer) {
        buffer.writeLong(reply.id());
        // Written by m_130068_ and read back by m_130066_ with the Status class.
        buffer.m_130068_(reply.result().status());
        buffer.m_130130_(reply.result().values().size());
        reply.result().values().forEach((key, row) -> {
            buffer.m_130072_(key, MAX_KEY_LENGTH);
            writeValue(buffer, row.value());
            writeValue(buffer, row.defaultValue());
            // One flag covers both bounds: if either is null neither is written, and decodeReply
            // then gives both as null.
            buffer.writeBoolean(row.min() != null && row.max() != null);
            if (row.min() != null && row.max() != null) {
                buffer.writeDouble(row.min().doubleValue());
                buffer.writeDouble(row.max().doubleValue());
            }
            buffer.writeBoolean(row.restartRequired());
        });
        buffer.m_130130_(reply.result().restartKeys().size());
        reply.result().restartKeys().forEach(key -> buffer.m_130072_(key, MAX_KEY_LENGTH));
    }

    public static Reply decodeReply(FriendlyByteBuf buffer) {
        long id = buffer.readLong();
        ServerSettingsService.Status status =
            buffer.m_130066_(ServerSettingsService.Status.class);
        int size = count(buffer);
        Map<String, ServerSettingsService.Row> values = new LinkedHashMap<>();
        for (int i = 0; i < size; i++) {
            String key = buffer.m_130136_(MAX_KEY_LENGTH);
            Object current = readValue(buffer);
            Object defaultValue = readValue(buffer);
            Double min = null;
            Double max = null;
            if (buffer.readBoolean()) {
                min = buffer.readDouble();
                max = buffer.readDouble();
            }
            ServerSettingsService.Row row = new ServerSettingsService.Row(
                current, defaultValue, min, max, buffer.readBoolean());
            if (values.put(key, row) != null)
                throw new IllegalArgumentException("Duplicate setting key");
        }
        int restarts = count(buffer);
        ArrayList<String> keys = new ArrayList<>();
        for (int i = 0; i < restarts; i++) keys.add(buffer.m_130136_(MAX_KEY_LENGTH));
        // A reply whose status is not OK must have zero rows and zero restart keys, or decoding
        // throws.
        if (status != ServerSettingsService.Status.OK
            && (!values.isEmpty() || !keys.isEmpty()))
            throw new IllegalArgumentException("Failed reply must not carry server values");
        return new Reply(id, new ServerSettingsService.Result(status, values, keys));
    }

    /**
     * Reads the count with m_130242_; 0 through 256 are returned, while 257 or any negative value
     * throws.
     */
    private static int count(FriendlyByteBuf buffer) {
        int value = buffer.m_130242_();
        if (value < 0 || value > MAX_KEYS)
            throw new IllegalArgumentException("Too many server settings");
        return value;
    }

    /**
     * Tag byte then payload: Boolean is 0 plus one byte, Integer 1 plus four bytes, Double 2 plus
     * eight bytes, so Integer 5 goes out as 01 00 00 00 05; null and any other type throw.
     */
    private static void writeValue(FriendlyByteBuf buffer, Object value) {
        if (value instanceof Boolean bool) {
            buffer.writeByte(0);
            buffer.writeBoolean(bool);
        } else if (value instanceof Integer integer) {
            buffer.writeByte(1);
            buffer.writeInt(integer);
        } else if (value instanceof Double number) {
            buffer.writeByte(2);
            buffer.writeDouble(number);
        } else {
            throw new IllegalArgumentException("Unsupported server setting type");
        }
    }

    private static Object readValue(FriendlyByteBuf buffer) {
        // The tag is read unsigned, so any byte other than 0, 1 or 2 throws; values come back
        // boxed as Boolean, Integer or Double.
        return switch (buffer.readUnsignedByte()) {
            case 0 -> buffer.readBoolean();
            case 1 -> buffer.readInt();
            case 2 -> buffer.readDouble();
            default -> throw new IllegalArgumentException("Unsupported server setting type");
        };
    }
}
