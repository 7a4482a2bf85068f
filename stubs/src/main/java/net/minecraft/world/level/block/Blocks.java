// Stand-in for Minecraft 1.18.2 (net.minecraft.world.level.block.Blocks): only the members the mod uses.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class Blocks {
    public static final Block AIR = register("air", new Block());
    public static final Block STONE = register("stone", new Block());
    /**
     * Only powered here; Minecraft's lever also has facing and face properties.
     */
    public static final Block LEVER = register("lever", new Block() {
        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(BooleanProperty.create("powered"));
        }
    });

    private static Block register(String id, Block block) {
        return Registry.register(Registry.f_122824_, id, block);
    }
}
