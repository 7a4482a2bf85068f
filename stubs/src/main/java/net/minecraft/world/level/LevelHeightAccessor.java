// Stand-in for Minecraft 1.18.2 (net.minecraft.world.level.LevelHeightAccessor): only the members the mod uses.
package net.minecraft.world.level;

public interface LevelHeightAccessor {
    int getHeight();

    int getMinBuildHeight();

    default int m_151560_() {
        return getMinBuildHeight() >> 4;
    }

    default int m_151561_() {
        return ((getMinBuildHeight() + getHeight() - 1) >> 4) + 1;
    }

    default int getSectionIndex(int blockY) {
        return (blockY >> 4) - m_151560_();
    }
}
