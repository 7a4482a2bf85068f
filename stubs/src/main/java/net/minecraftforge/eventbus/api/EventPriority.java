// Stand-in for Forge EventBus 5.0 (net.minecraftforge.eventbus.api.EventPriority): only the members the mod uses.
package net.minecraftforge.eventbus.api;

// A priority also sits in a listener array as the marker before its listeners; invoking it sets the phase.
public enum EventPriority implements IEventListener {
    HIGHEST, HIGH, NORMAL, LOW, LOWEST;

    @Override
    public void invoke(Event event) {
        event.setPhase(this);
    }
}
