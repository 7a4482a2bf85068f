// Stand-in for Sophisticated Core (net.p3pp3rf1y.sophisticatedcore.common.gui.StorageContainerMenuBase): only the members the mod uses.
package net.p3pp3rf1y.sophisticatedcore.common.gui;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public class StorageContainerMenuBase<S> extends AbstractContainerMenu {
    // Slot index -> stack remembered by the memory upgrade / item set as the slot's filter.
    public final Map<Integer, ItemStack> memorizedStacks = new HashMap<>();
    public final Map<Integer, ItemStack> slotFilterItems = new HashMap<>();

    public StorageContainerMenuBase(int containerId) {
        super(null, containerId);
    }

    public Optional<ItemStack> getMemorizedStackInSlot(int slot) {
        return Optional.ofNullable(memorizedStacks.get(slot));
    }

    public ItemStack getSlotFilterItem(int slot) {
        return slotFilterItems.getOrDefault(slot, ItemStack.f_41583_);
    }
}
