// Stand-in for Minecraft 1.18.2 (net.minecraft.world.level.block.Block): only the members the mod uses.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraftforge.registries.ForgeRegistryEntry;

public class Block extends ForgeRegistryEntry<Block> {
    protected final StateDefinition<Block, BlockState> stateDefinition;
    private final BlockState defaultState;

    /**
     * No BlockBehaviour.Properties argument, unlike Minecraft's constructor, so blocks carry no
     * strength, sound or other behaviour settings.
     */
    public Block() {
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        this.createBlockStateDefinition(builder);
        this.stateDefinition = builder.create(Block::m_49966_, BlockState::new);
        this.defaultState = this.stateDefinition.any();
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    }

    public StateDefinition<Block, BlockState> m_49965_() {
        return this.stateDefinition;
    }

    public final BlockState m_49966_() {
        return this.defaultState;
    }

    @Override
    public String toString() {
        return "Block{" + getRegistryName() + "}";
    }
}
