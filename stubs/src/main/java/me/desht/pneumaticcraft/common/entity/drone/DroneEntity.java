// Stand-in for PneumaticCraft: Repressurized (me.desht.pneumaticcraft.common.entity.drone.DroneEntity): only the members the mod uses.
package me.desht.pneumaticcraft.common.entity.drone;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class DroneEntity extends Entity {
    public int serverTicks;

    public DroneEntity(EntityType<?> type, Level level) {
        super(type, level);
        MinecraftForge.EVENT_BUS.register(this);
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        serverTicks++;
    }
}
