// Stand-in for Forge EventBus 5.0 (net.minecraftforge.eventbus.api.EventListenerHelper): only the members the mod uses.
package net.minecraftforge.eventbus.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraftforge.eventbus.ListenerList;

public class EventListenerHelper {
    private static final Map<Class<?>, ListenerList> LISTS = new ConcurrentHashMap<>();

    // One list per event class; a list also serves the listeners registered for its parent classes.
    public static ListenerList getListenerList(Class<?> eventClass) {
        ListenerList list = LISTS.get(eventClass);
        if (list != null) return list;
        ListenerList parent = eventClass == Event.class ? null : getListenerList(eventClass.getSuperclass());
        return LISTS.computeIfAbsent(eventClass, c -> new ListenerList(parent));
    }
}
