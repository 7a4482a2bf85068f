// Stand-in for Minecraft 1.18.2 (net.minecraft.nbt.ListTag): only the members the mod uses.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();
    private byte type;

    public byte m_7264_() {
        return this.type;
    }

    private void checkType(Tag tag) {
        if (this.type == 0) {
            this.type = tag.m_7060_();
        } else if (tag.m_7060_() != this.type) {
            throw new UnsupportedOperationException("Trying to add tag of type " + tag.m_7060_() + " to list of " + this.type);
        }
    }

    @Override
    public Tag get(int index) {
        return this.list.get(index);
    }

    @Override
    public Tag set(int index, Tag tag) {
        if (this.list.size() > 1) this.checkType(tag);
        else this.type = tag.m_7060_();
        return this.list.set(index, tag);
    }

    @Override
    public void add(int index, Tag tag) {
        this.checkType(tag);
        this.list.add(index, tag);
    }

    @Override
    public Tag remove(int index) {
        Tag removed = this.list.remove(index);
        if (this.list.isEmpty()) this.type = 0;
        return removed;
    }

    @Override
    public int size() {
        return this.list.size();
    }

    @Override
    public byte m_7060_() {
        return 9;
    }

    @Override
    public String toString() {
        // Replacing ", " also removes spaces inside element text, such as a string tag holding "a,
        // b", unlike the real list, which only joins elements with commas.
        return this.list.toString().replace(", ", ",");
    }
}
