// Stand-in for Vault Hunters (iskallia.vault.world.data.ChallengeData): only the members the mod uses.
package iskallia.vault.world.data;

import iskallia.vault.core.vault.challenge.base.ChallengeManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "the_vault")
public class ChallengeData {
    private static final Map<MinecraftServer, ChallengeData> DATA = new WeakHashMap<>();

    private final Map<UUID, ChallengeManager> managers = new HashMap<>();
    public int updatesSent;

    public static synchronized ChallengeData get(MinecraftServer server) {
        return DATA.computeIfAbsent(server, key -> new ChallengeData());
    }

    @SubscribeEvent
    public static void onServerStart(ServerStartingEvent event) {
        MinecraftServer server = event.getServer();
        for (ChallengeManager manager : get(server).managers.values()) {
            ServerLevel world = server.m_129880_(manager.dimension);
            if (world != null) {
                manager.onAttach(world);
            }
        }
    }

    public boolean contains(UUID uuid) {
        return managers.containsKey(uuid);
    }

    public Optional<ChallengeManager> get(UUID uuid) {
        return Optional.ofNullable(managers.get(uuid));
    }

    public void add(ServerLevel world, ChallengeManager manager) {
        managers.put(manager.getUuid(), manager);
        manager.onAttach(world);
    }

    public void remove(UUID uuid) {
        ChallengeManager manager = managers.remove(uuid);
        if (manager != null) {
            manager.onDetach();
        }
    }

    public void sendUpdatesToClient(ServerPlayer player) {
        updatesSent++;
    }
}
