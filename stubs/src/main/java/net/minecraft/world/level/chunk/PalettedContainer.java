// Stand-in for Minecraft 1.18.2 (net.minecraft.world.level.chunk.PalettedContainer): only the members the mod uses.
package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.objects.Reference2IntOpenHashMap;
import java.util.ArrayList;
import java.util.List;

public class PalettedContainer<T> {
    private final PalettedContainer.Strategy f_188033_;
    private final List<T> palette = new ArrayList<>();
    private final Reference2IntOpenHashMap<T> ids = new Reference2IntOpenHashMap<>();
    private final short[] entries;

    public PalettedContainer(PalettedContainer.Strategy strategy, T initial) {
        this.f_188033_ = strategy;
        this.entries = new short[strategy.size()];
        this.ids.defaultReturnValue(-1);
        this.idFor(initial);
    }

    private int idFor(T value) {
        int id = this.ids.getInt(value);
        if (id < 0) {
            id = this.palette.size();
            this.palette.add(value);
            this.ids.put(value, id);
        }
        return id;
    }

    private void m_63132_(int index, T value) {
        this.entries[index] = (short) this.idFor(value);
    }

    private T get(int index) {
        return this.palette.get(this.entries[index]);
    }

    public T m_63087_(int x, int y, int z) {
        return this.get(this.f_188033_.m_188145_(x, y, z));
    }

    /**
     * Callers are serialised with a monitor in this stub, whereas Minecraft's container detects a
     * second thread using it at the same time and fails with a crash report.
     */
    public synchronized T m_63091_(int x, int y, int z, T value) {
        return this.m_63127_(x, y, z, value);
    }

    public T m_63127_(int x, int y, int z, T value) {
        int index = this.f_188033_.m_188145_(x, y, z);
        T old = this.get(index);
        this.m_63132_(index, value);
        return old;
    }

    public static class Strategy {
        public static final PalettedContainer.Strategy SECTION_STATES = new PalettedContainer.Strategy(4);
        public static final PalettedContainer.Strategy SECTION_BIOMES = new PalettedContainer.Strategy(2);
        private final int sizeBits;

        public Strategy(int sizeBits) {
            this.sizeBits = sizeBits;
        }

        public int size() {
            return 1 << (this.sizeBits * 3);
        }

        public int m_188145_(int x, int y, int z) {
            return (y << this.sizeBits | z) << this.sizeBits | x;
        }
    }
}
