// Stand-in for PneumaticCraft: Repressurized (me.desht.pneumaticcraft.common.block.entity.ProgrammableControllerBlockEntity): only the members the mod uses.
package me.desht.pneumaticcraft.common.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class ProgrammableControllerBlockEntity extends BlockEntity {
    private boolean loaded;
    public int serverTicks;

    public ProgrammableControllerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        MinecraftForge.EVENT_BUS.register(this);
    }

    public void onLoad() {
        loaded = true;
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        if (loaded) {
            serverTicks++;
        }
    }
}
