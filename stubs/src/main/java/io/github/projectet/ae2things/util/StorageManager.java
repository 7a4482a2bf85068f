// Stand-in for AE2 Things (io.github.projectet.ae2things.util.StorageManager): only the members the mod uses.
package io.github.projectet.ae2things.util;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public class StorageManager {
    private final Map<UUID, DataStorage> disks;

    public StorageManager(Map<UUID, DataStorage> disks) {
        this.disks = disks;
    }

    public static StorageManager readNbt(CompoundTag nbt) {
        Map<UUID, DataStorage> disks = new HashMap<>();
        for (String key : nbt.m_128431_()) {
            disks.put(UUID.fromString(key), DataStorage.fromNbt((CompoundTag) nbt.m_128423_(key)));
        }
        return new StorageManager(disks);
    }

    public DataStorage getDisk(UUID uuid) {
        return disks.get(uuid);
    }
}
