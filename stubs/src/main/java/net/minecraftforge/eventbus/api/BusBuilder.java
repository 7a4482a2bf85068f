// Stand-in for Forge EventBus 5.0 (net.minecraftforge.eventbus.api.BusBuilder): only the members the mod uses.
package net.minecraftforge.eventbus.api;

import net.minecraftforge.eventbus.EventBus;

public final class BusBuilder {
    public static BusBuilder builder() {
        return new BusBuilder();
    }

    public IEventBus build() {
        return new EventBus();
    }
}
