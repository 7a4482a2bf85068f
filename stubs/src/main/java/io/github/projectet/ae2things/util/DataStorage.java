// Stand-in for AE2 Things (io.github.projectet.ae2things.util.DataStorage): only the members the mod uses.
package io.github.projectet.ae2things.util;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;

public class DataStorage {
    public ListTag stackKeys;
    public long[] stackAmounts;
    public long itemCount;

    public DataStorage(ListTag stackKeys, long[] stackAmounts) {
        this.stackKeys = stackKeys;
        this.stackAmounts = stackAmounts;
        for (long amount : stackAmounts) {
            itemCount += amount;
        }
    }

    public static DataStorage fromNbt(CompoundTag nbt) {
        LongArrayTag amounts = (LongArrayTag) nbt.m_128423_("amounts");
        ListTag keys = (ListTag) nbt.m_128423_("keys");
        return new DataStorage(keys == null ? new ListTag() : keys, amounts == null ? new long[0] : amounts.m_128851_());
    }
}
