// Stand-in for Minecraft 1.18.2 (net.minecraft.nbt.CompoundTag): only the members the mod uses.
package net.minecraft.nbt;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class CompoundTag implements Tag {
    private final Map<String, Tag> f_128329_;

    public CompoundTag() {
        this.f_128329_ = new HashMap<>();
    }

    public Set<String> m_128431_() {
        return this.f_128329_.keySet();
    }

    public Tag m_128423_(String key) {
        return this.f_128329_.get(key);
    }

    public Tag m_128365_(String key, Tag value) {
        return this.f_128329_.put(key, value);
    }

    public void m_128344_(String key, byte value) {
        this.f_128329_.put(key, NumericTag.of((byte) 1, value));
    }

    public boolean m_128456_() {
        return this.f_128329_.isEmpty();
    }

    public boolean m_128441_(String key) {
        return this.f_128329_.containsKey(key);
    }

    public boolean m_128425_(String key, int type) {
        Tag tag = this.f_128329_.get(key);
        return tag != null && (tag.m_7060_() == type || type == 99 && tag instanceof NumericTag);
    }

    public CompoundTag m_128469_(String key) {
        return this.m_128425_(key, 10) ? (CompoundTag) this.f_128329_.get(key) : new CompoundTag();
    }

    @Override
    public byte m_7060_() {
        return 10;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompoundTag other && other.f_128329_.equals(this.f_128329_);
    }

    @Override
    public int hashCode() {
        return this.f_128329_.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("{");
        for (Map.Entry<String, Tag> entry : this.f_128329_.entrySet()) {
            // Entries print in hash-map order with raw keys, whereas Minecraft's text form sorts
            // the keys and quotes those that need it.
            out.append(out.length() == 1 ? "" : ",").append(entry.getKey()).append(':').append(entry.getValue());
        }
        return out.append('}').toString();
    }
}
