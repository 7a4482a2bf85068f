// Stand-in for Minecraft 1.18.2 (net.minecraft.core.IdMapper): only the members the mod uses.
package net.minecraft.core;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenCustomHashMap;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.Util;

public class IdMapper<T> {
    protected int f_122653_;
    protected final Object2IntMap<T> f_122654_;
    protected final List<T> f_122655_;

    public IdMapper() {
        this(512);
    }

    public IdMapper(int expected) {
        this.f_122655_ = new ArrayList<>(expected);
        this.f_122654_ = new Object2IntOpenCustomHashMap<>(expected, Util.m_137583_());
        this.f_122654_.defaultReturnValue(-1);
    }

    public void m_122664_(T value, int id) {
        this.f_122654_.put(value, id);
        while (this.f_122655_.size() <= id) this.f_122655_.add(null);
        this.f_122655_.set(id, value);
        if (this.f_122653_ <= id) this.f_122653_ = id + 1;
    }

    public void m_122667_(T value) {
        this.m_122664_(value, this.f_122653_);
    }

}
