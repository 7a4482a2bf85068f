// Stand-in for Minecraft 1.18.2 (net.minecraft.world.level.chunk.LevelChunk): only the members the mod uses.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public class LevelChunk extends ChunkAccess {
    private final Level level;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos, level, level.m_203675_(pos.f_45578_ << 2, 0, pos.f_45579_ << 2));
        this.level = level;
    }

    public Level getLevel() {
        return this.level;
    }
}
