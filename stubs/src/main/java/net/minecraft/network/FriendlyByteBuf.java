// Stand-in for Minecraft 1.18.2 (net.minecraft.network.FriendlyByteBuf): only the members the mod uses.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.DuplicatedByteBuf;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;
import java.nio.charset.StandardCharsets;

@SuppressWarnings("deprecation")
public class FriendlyByteBuf extends DuplicatedByteBuf {
    public FriendlyByteBuf(ByteBuf source) {
        // DuplicatedByteBuf keeps its own reader and writer indices, so reads and writes here
        // never move the source's indices, unlike the real class, which delegates every call,
        // indices included, to the source.
        super(source);
    }

    public static int getVarIntSize(int value) {
        for (int bytes = 1; bytes < 5; bytes++) {
            if ((value & -1 << bytes * 7) == 0) return bytes;
        }
        return 5;
    }

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & -128) != 0) {
            this.writeByte(value & 127 | 128);
            value >>>= 7;
        }
        this.writeByte(value);
        return this;
    }

    public FriendlyByteBuf m_130130_(int value) {
        return this.writeVarInt(value);
    }

    public int m_130242_() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new DecoderException("VarInt too big");
            byte next = this.readByte();
            value |= (next & 127) << shift;
            if ((next & 128) == 0) return value;
        }
    }

    public FriendlyByteBuf m_130072_(String text, int maxLength) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3) {
            throw new EncoderException("String too big (was " + bytes.length + " bytes encoded, max " + maxLength * 3 + ")");
        }
        this.writeVarInt(bytes.length);
        this.writeBytes(bytes);
        return this;
    }

    public String m_130136_(int maxLength) {
        int length = this.m_130242_();
        if (length > maxLength * 3 || length < 0) {
            throw new DecoderException("The received encoded string buffer length is not valid (" + length + ", max " + maxLength * 3 + ")");
        }
        if (length > this.readableBytes()) throw new DecoderException("Not enough bytes for a string of " + length);
        String text = this.toString(this.readerIndex(), length, StandardCharsets.UTF_8);
        this.readerIndex(this.readerIndex() + length);
        if (text.length() > maxLength) throw new DecoderException("The received string length is longer than maximum allowed (" + text.length() + " > " + maxLength + ")");
        return text;
    }

    public FriendlyByteBuf m_130068_(Enum<?> value) {
        return this.writeVarInt(value.ordinal());
    }

    public <T extends Enum<T>> T m_130066_(Class<T> type) {
        return type.getEnumConstants()[this.m_130242_()];
    }
}
