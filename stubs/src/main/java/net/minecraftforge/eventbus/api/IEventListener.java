// Stand-in for Forge EventBus 5.0 (net.minecraftforge.eventbus.api.IEventListener): only the members the mod uses.
package net.minecraftforge.eventbus.api;

public interface IEventListener {
    void invoke(Event event);

    default String listenerName() {
        return getClass().getName();
    }
}
