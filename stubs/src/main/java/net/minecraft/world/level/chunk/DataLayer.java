// Stand-in for Minecraft 1.18.2 (net.minecraft.world.level.chunk.DataLayer): only the members the mod uses.
package net.minecraft.world.level.chunk;

public class DataLayer {
    protected byte[] data;

    public DataLayer() {
    }

    public DataLayer(byte[] data) {
        // Any array is accepted in this stub, whereas Minecraft's DataLayer throws
        // IllegalArgumentException unless the array has exactly 2048 bytes.
        this.data = data;
    }

    public int get(int x, int y, int z) {
        if (this.data == null) {
            return 0;
        }
        int index = y << 8 | z << 4 | x;
        return this.data[index >> 1] >> ((index & 1) << 2) & 15;
    }

    public void set(int x, int y, int z, int value) {
        int index = y << 8 | z << 4 | x;
        int shift = (index & 1) << 2;
        byte[] bytes = this.m_7877_();
        bytes[index >> 1] = (byte) (bytes[index >> 1] & ~(15 << shift) | (value & 15) << shift);
    }

    public byte[] m_7877_() {
        if (this.data == null) {
            this.data = new byte[2048];
        }
        return this.data;
    }

    public DataLayer copy() {
        return this.data == null ? new DataLayer() : new DataLayer(this.data.clone());
    }

    public boolean m_62575_() {
        return this.data == null;
    }
}
