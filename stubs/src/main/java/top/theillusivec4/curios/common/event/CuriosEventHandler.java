// Stand-in for Curios API (top.theillusivec4.curios.common.event.CuriosEventHandler): only the members the mod uses.
package top.theillusivec4.curios.common.event;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class CuriosEventHandler {
    /**
     * Worn curios are one stack list per player here, not Curios' capability.
     */
    public static final Map<Player, List<ItemStack>> CURIOS = new WeakHashMap<>();

    @SubscribeEvent
    public void playerClone(PlayerEvent.Clone evt) {
        Player original = evt.getOriginal();
        original.revive();
        CURIOS.put(evt.getPlayer(), new ArrayList<>(CURIOS.getOrDefault(original, List.of())));
    }
}
