// Stand-in for Vault Hunters (iskallia.vault.core.net.BitBuffer): only the members the mod uses.
package iskallia.vault.core.net;

import java.util.Arrays;

public class BitBuffer {
    private long[] words = new long[4];
    private int writeBit;
    private int readBit;

    public void writeBits(long value, int bits) {
        for (int i = 0; i < bits; i++, writeBit++) {
            if (writeBit >> 6 >= words.length) {
                words = Arrays.copyOf(words, words.length * 2);
            }
            if ((value >>> i & 1L) != 0) {
                words[writeBit >> 6] |= 1L << writeBit;
            }
        }
    }

    public long readBits(int bits) {
        long value = 0L;
        for (int i = 0; i < bits; i++, readBit++) {
            value |= (words[readBit >> 6] >>> readBit & 1L) << i;
        }
        return value;
    }

    public void writeInt(int value) {
        writeBits(value, 32);
    }

    public int readInt() {
        return (int) readBits(32);
    }
}
