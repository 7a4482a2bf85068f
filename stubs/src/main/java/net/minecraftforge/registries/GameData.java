// Stand-in for Forge 40 (1.18.2) (net.minecraftforge.registries.GameData): only the members the mod uses.
package net.minecraftforge.registries;

import net.minecraft.core.IdMapper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class GameData {
    private static final ResourceLocation BLOCKSTATE_TO_ID = new ResourceLocation("minecraft", "blockstatetoid");
    private static final ClearableObjectIntIdentityMap<BlockState> BLOCK_STATE_IDS = new ClearableObjectIntIdentityMap<>() { };

    static ForgeRegistry<Block> createBlockRegistry() {
        ForgeRegistry<Block> blocks = new ForgeRegistry<>(new ResourceLocation("minecraft", "block"), GameData::bakeBlockStates);
        blocks.setSlaveMap(BLOCKSTATE_TO_ID, BLOCK_STATE_IDS);
        return blocks;
    }

    // Numbers every state of every block, in registry order.
    private static void bakeBlockStates(ForgeRegistry<Block> blocks) {
        BLOCK_STATE_IDS.clear();
        for (Block block : blocks) {
            for (BlockState state : block.m_49965_().m_61056_()) BLOCK_STATE_IDS.m_122667_(state);
        }
    }

    // Bakes every registry and binds the object holders that point into it.
    public static void freezeData() {
        ForgeRegistries.BLOCKS.getRegistryName();
        for (ForgeRegistry<?> registry : RegistryManager.ACTIVE.registries()) {
            registry.bake();
            applyHolderLookups(registry.getRegistryName());
        }
    }

    public static void applyHolderLookups(ResourceLocation registryName) {
        ObjectHolderRegistry.applyObjectHolders(registryName::equals);
    }

    static class ClearableObjectIntIdentityMap<I> extends IdMapper<I> {
        void clear() {
            f_122654_.clear();
            f_122655_.clear();
            f_122653_ = 0;
        }
    }
}
