/*
 * getVarIntSize feeds encodeVarInt21Frame, which rejects bodies whose length needs more than three
 * VarInt bytes before writing the header with writeVarInt and copying the body.
 * decodeVarInt21Frame does the reverse: it reads up to three header bytes and emits the body only
 * once all of it is buffered, otherwise leaving readerIndex where it started. Both frame paths
 * count themselves in EntityAndNetworkMetrics.
 */
package dev.syrelin.vhaccelerator.network;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.CorruptedFrameException;

import java.util.List;

/**
 * 线协议 VarInt 支持：查表版 {@link #getVarIntSize}、批量写入 {@link #writeVarInt}，
 * 以及 21-bit 长度前缀帧的解码与编码。
 */
public final class VarIntSupport {
    /** 按前导零个数（0..32）索引的精确 7-bit VarInt 编码字节数（共 33 个元素，值 0 计 1 字节）。 */
    private static final int[] VARINT_EXACT_BYTE_LENGTHS = new int[33];

    static {
        for (int lz = 0; lz <= 32; lz++) {
            int bits = 32 - lz;
            // Each byte carries 7 bits: 300 has 23 leading zeros, so 9 significant bits and
            // (9+6)/7 = 2 bytes; negative values have 0 leading zeros and need 5; zero gets 1.
            VARINT_EXACT_BYTE_LENGTHS[lz] = (bits == 0) ? 1 : (bits + 6) / 7;
        }
    }

    private VarIntSupport() {
    }

    /** 该值在线上的 VarInt 编码字节数（等价于逐 7 位迭代计数，值域 1..5）。 */
    public static int getVarIntSize(int value) {
        return VARINT_EXACT_BYTE_LENGTHS[Integer.numberOfLeadingZeros(value)];
    }

    /**
     * 直写一个 int 的 VarInt 编码到 {@code buf}（等价于逐 7 位迭代写入）。
     * 1–4 字节分别用 1 次最小写（{@code writeByte}/{@code writeShort}/{@code writeMedium}/
     * {@code writeInt}）一次性写完；5 字节走两次写。语义与逐字节置位完全一致。
     */
    public static void writeVarInt(ByteBuf buf, int value) {
        if ((value & (~0x7F)) == 0) {
            buf.writeByte(value);
        } else if ((value & (~0x3FFF)) == 0) {
            // The low 7 bits with the continuation bit go in the high byte, which writeShort emits
            // first: 300 packs to 0xAC02 and is written AC 02.
            int packed = (value & 0x7F | 0x80) << 8
                | (value >>> 7);
            buf.writeShort(packed);
        } else if ((value & (~0x1FFFFF)) == 0) {
            int packed = (value & 0x7F | 0x80) << 16
                | (value >>> 7 & 0x7F | 0x80) << 8
                | (value >>> 14);
            buf.writeMedium(packed);
        } else if ((value & (~0xFFFFFFF)) == 0) {
            int packed = (value & 0x7F | 0x80) << 24
                | (value >>> 7 & 0x7F | 0x80) << 16
                | (value >>> 14 & 0x7F | 0x80) << 8
                | (value >>> 21);
            buf.writeInt(packed);
        } else {
            // Reached by every value needing more than 28 bits, negatives included; four
            // continuation bytes go out as one int and the top 4 bits follow, so -1 writes FF FF
            // FF FF 0F.
            int packed = (value & 0x7F | 0x80) << 24
                | (value >>> 7 & 0x7F | 0x80) << 16
                | (value >>> 14 & 0x7F | 0x80) << 8
                | (value >>> 21 & 0x7F | 0x80);
            buf.writeInt(packed);
            buf.writeByte(value >>> 28);
        }
    }

    /**
     * 单次解码 21-bit VarInt frame 并提取 body（等价于字节级游标循环，readerIndex 行为一致）。
     * 数据不完整时恢复 readerIndex 并等待更多数据。
     */
    public static void decodeVarInt21Frame(ByteBuf in, List<Object> out) {
        in.markReaderIndex();
        int length = 0;
        // At most three header bytes are read, giving at most 21 bits, so the shifted length
        // cannot overflow an int.
        for (int shift = 0; shift < 21; shift += 7) {
            if (!in.isReadable()) {
                in.resetReaderIndex();
                return;
            }
            byte b = in.readByte();
            length |= (b & 0x7F) << shift;
            // A non-negative byte has no continuation bit and ends the header.
            if (b >= 0) {
                if (in.readableBytes() >= length) {
                    // readBytes(length) yields a new buffer holding the body and moves the reader
                    // past it.
                    out.add(in.readBytes(length));
                    EntityAndNetworkMetrics.recordFrameDecoded();
                } else {
                    // Rewinding to the mark means the header is read again once more bytes arrive.
                    in.resetReaderIndex();
                }
                return;
            }
        }
        // Reached only when all three header bytes had the continuation bit set.
        throw new CorruptedFrameException("length wider than 21-bit");
    }

    /** 编码 21-bit 帧：校验 header 不超过 3 字节，一趟直写 VarInt + 拷贝 body。 */
    public static void encodeVarInt21Frame(ByteBuf msg, ByteBuf out) {
        int readable = msg.readableBytes();
        int headerLen = getVarIntSize(readable);
        // More than three bytes means a body of 2^21 = 2097152 bytes or more; 2097151 is the
        // largest that fits.
        if (headerLen > 3) {
            throw new IllegalArgumentException("unable to fit " + readable + " into 3");
        }
        // Reserving header and body together means out grows at most once for this frame.
        out.ensureWritable(headerLen + readable);
        writeVarInt(out, readable);
        // This form of writeBytes copies from msg without moving msg's readerIndex.
        out.writeBytes(msg, msg.readerIndex(), readable);
        EntityAndNetworkMetrics.recordFrameEncoded();
    }
}
