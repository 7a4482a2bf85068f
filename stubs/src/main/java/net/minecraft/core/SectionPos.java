// Stand-in for Minecraft 1.18.2 (net.minecraft.core.SectionPos): only the members the mod uses.
package net.minecraft.core;

import net.minecraft.world.level.ChunkPos;

public class SectionPos extends Vec3i {
    private SectionPos(int x, int y, int z) {
        super(x, y, z);
    }

    public static SectionPos m_123196_(ChunkPos chunk, int y) {
        return new SectionPos(chunk.f_45578_, y, chunk.f_45579_);
    }

    public static long m_123209_(int x, int y, int z) {
        return ((long) x & 0x3FFFFFL) << 42 | (long) y & 0xFFFFFL | ((long) z & 0x3FFFFFL) << 20;
    }

    public static int m_123213_(long packed) {
        return (int) (packed >> 42);
    }

    public static int m_123225_(long packed) {
        return (int) (packed << 44 >> 44);
    }

    public static int m_123230_(long packed) {
        return (int) (packed << 22 >> 42);
    }

    public static long m_123186_(long packed, int dx, int dy, int dz) {
        return m_123209_(m_123213_(packed) + dx, m_123225_(packed) + dy, m_123230_(packed) + dz);
    }

    public static long m_123191_(long packed, Direction direction) {
        return m_123186_(packed, direction.stepX, direction.stepY, direction.stepZ);
    }

    public static long m_123235_(long blockPos) {
        return m_123209_(BlockPos.m_121983_(blockPos) >> 4, BlockPos.m_122008_(blockPos) >> 4, BlockPos.m_122015_(blockPos) >> 4);
    }

    public static long m_123240_(long packed) {
        return packed & ~0xFFFFFL;
    }

    public long m_123252_() {
        return m_123209_(this.m_123341_(), this.m_123342_(), this.m_123343_());
    }
}
