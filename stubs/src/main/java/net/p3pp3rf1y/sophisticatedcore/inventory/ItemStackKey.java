// Stand-in for Sophisticated Core (net.p3pp3rf1y.sophisticatedcore.inventory.ItemStackKey): only the members the mod uses.
package net.p3pp3rf1y.sophisticatedcore.inventory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.item.ItemStack;

public record ItemStackKey(ItemStack stack) {
    private static final Map<ItemStack, ItemStackKey> CACHE = new ConcurrentHashMap<>();

    public static ItemStackKey of(ItemStack stack) {
        return CACHE.computeIfAbsent(stack, ItemStackKey::new);
    }
}
