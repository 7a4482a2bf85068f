// Stand-in for Minecraft 1.18.2 (net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity): only the members the mod uses.
package net.minecraft.world.level.block.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockState;

public abstract class AbstractFurnaceBlockEntity extends BlockEntity {
    /**
     * Only these seven minecraft items count as fuel in this stub, while Minecraft's furnace fuel
     * map holds many more, including every plank and log through item tags.
     */
    private static final Map<String, Integer> BURN_TIMES = Map.of("lava_bucket", 20000, "coal_block", 16000, "blaze_rod", 2400,
            "coal", 1600, "charcoal", 1600, "oak_planks", 300, "stick", 100);

    protected AbstractFurnaceBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public static Map<Item, Integer> m_58423_() {
        Map<Item, Integer> fuels = new LinkedHashMap<>();
        for (Map.Entry<ResourceKey<Item>, Item> entry : Registry.f_122827_.m_6579_()) {
            ResourceLocation id = entry.getKey().m_135782_();
            Integer burnTime = "minecraft".equals(id.m_135827_()) ? BURN_TIMES.get(id.m_135815_()) : null;
            if (burnTime != null) {
                fuels.put(entry.getValue(), burnTime);
            }
        }
        return fuels;
    }
}
