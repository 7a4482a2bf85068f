// Stand-in for Minecraft 1.18.2 (net.minecraft.world.level.chunk.LightChunkGetter): only the members the mod uses.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.BlockGetter;

@FunctionalInterface
public interface LightChunkGetter {
    BlockGetter m_7653_();
}
