// Stand-in for Forge 40 (1.18.2) (net.minecraftforge.common.MinecraftForge): only the members the mod uses.
package net.minecraftforge.common;

import net.minecraftforge.eventbus.api.BusBuilder;
import net.minecraftforge.eventbus.api.IEventBus;

public class MinecraftForge {
    public static final IEventBus EVENT_BUS = BusBuilder.builder().build();
}
