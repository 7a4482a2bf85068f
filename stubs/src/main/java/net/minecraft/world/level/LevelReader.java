// Stand-in for Minecraft 1.18.2 (net.minecraft.world.level.LevelReader): only the members the mod uses.
package net.minecraft.world.level;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;

public interface LevelReader extends BlockGetter {
    boolean m_5776_();

    Holder<Biome> m_203675_(int x, int y, int z);

    default Holder<Biome> m_203495_(int x, int y, int z) {
        return m_203675_(x, y, z);
    }
}
