// Stand-in for Forge EventBus 5.0 (net.minecraftforge.eventbus.api.IEventBus): only the members the mod uses.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    void register(Object target);

    <T extends Event> void addListener(Consumer<T> consumer);

    void unregister(Object object);

    boolean post(Event event);
}
