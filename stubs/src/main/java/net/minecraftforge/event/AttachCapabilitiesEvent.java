// Stand-in for Forge 40 (1.18.2) (net.minecraftforge.event.AttachCapabilitiesEvent): only the members the mod uses.
package net.minecraftforge.event;

import net.minecraftforge.eventbus.api.GenericEvent;

// Posted for each new capability holder (entity, block entity, stack) of type T.
public class AttachCapabilitiesEvent<T> extends GenericEvent<T> {
    private final T obj;

    public AttachCapabilitiesEvent(Class<T> type, T obj) {
        super(type);
        this.obj = obj;
    }

    public T getObject() {
        return obj;
    }
}
