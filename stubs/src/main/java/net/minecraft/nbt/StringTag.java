// Stand-in for Minecraft 1.18.2 (net.minecraft.nbt.StringTag): only the members the mod uses.
package net.minecraft.nbt;

public class StringTag implements Tag {
    private final String data;

    public StringTag(String data) {
        this.data = data;
    }

    @Override
    public byte m_7060_() {
        return 8;
    }

    @Override
    public String m_7916_() {
        return this.data;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StringTag other && other.data.equals(this.data);
    }

    @Override
    public int hashCode() {
        return this.data.hashCode();
    }

    @Override
    public String toString() {
        // Always uses double quotes, whereas Minecraft switches to single quotes when a double
        // quote comes first.
        return '"' + this.data.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
