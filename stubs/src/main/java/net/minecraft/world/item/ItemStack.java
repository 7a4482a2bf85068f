// Stand-in for Minecraft 1.18.2 (net.minecraft.world.item.ItemStack): only the members the mod uses.
package net.minecraft.world.item;

import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    public static final ItemStack f_41583_ = new ItemStack((ItemLike) null);
    @Nullable
    private final Item item;
    private final int count;
    @Nullable
    private CompoundTag tag;

    public ItemStack(@Nullable ItemLike item) {
        this(item, 1);
    }

    public ItemStack(@Nullable ItemLike item, int count) {
        this.item = item == null ? null : item.m_5456_();
        this.count = count;
    }

    public boolean m_41619_() {
        return this == f_41583_ || this.item == null || this.item == Items.f_41852_ || this.count <= 0;
    }

    public Item m_41720_() {
        return m_41619_() ? Items.f_41852_ : this.item;
    }

    public int m_41613_() {
        return m_41619_() ? 0 : this.count;
    }

    public boolean m_41782_() {
        return !m_41619_() && this.tag != null && !this.tag.m_128456_();
    }

    /**
     * Only stores the tag, unlike the real setter, which also reapplies damage and lets the item
     * check the tag.
     */
    public void m_41751_(@Nullable CompoundTag tag) {
        this.tag = tag;
    }

    public String m_41778_() {
        return m_41720_().m_5524_();
    }

    public CompoundTag m_41739_(CompoundTag tag) {
        tag.m_128365_("id", new StringTag(String.valueOf(m_41720_().getRegistryName())));
        tag.m_128344_("Count", (byte) this.count);
        if (this.tag != null) {
            // Puts this tag itself, where the real save puts a copy.
            tag.m_128365_("tag", this.tag);
        }
        return tag;
    }

    @Override
    public String toString() {
        return this.count + " " + m_41720_();
    }
}
