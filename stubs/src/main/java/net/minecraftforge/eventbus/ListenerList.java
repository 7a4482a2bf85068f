// Stand-in for Forge EventBus 5.0 (net.minecraftforge.eventbus.ListenerList): only the members the mod uses.
package net.minecraftforge.eventbus;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventListener;

// The listeners of one event class per bus id, by priority. getListeners also returns the parent
// classes' listeners, each priority group led by its EventPriority marker.
public class ListenerList {
    private static final Object LOCK = new Object();
    private static final List<ListenerList> ALL = new ArrayList<>();
    private final ListenerList parent;
    private final Map<Integer, EnumMap<EventPriority, List<IEventListener>>> buses = new HashMap<>();

    public ListenerList(ListenerList parent) {
        this.parent = parent;
        synchronized (LOCK) {
            ALL.add(this);
        }
    }

    private void collect(int id, EventPriority priority, List<IEventListener> out) {
        if (parent != null) parent.collect(id, priority, out);
        EnumMap<EventPriority, List<IEventListener>> own = buses.get(id);
        if (own != null && own.containsKey(priority)) out.addAll(own.get(priority));
    }

    /**
     * Rebuilt on every call, where Forge caches the array until its listeners change.
     */
    public IEventListener[] getListeners(int id) {
        List<IEventListener> result = new ArrayList<>();
        synchronized (LOCK) {
            for (EventPriority priority : EventPriority.values()) {
                List<IEventListener> group = new ArrayList<>();
                collect(id, priority, group);
                if (!group.isEmpty()) {
                    result.add(priority);
                    result.addAll(group);
                }
            }
        }
        return result.toArray(new IEventListener[0]);
    }

    public void register(int id, EventPriority priority, IEventListener listener) {
        synchronized (LOCK) {
            buses.computeIfAbsent(id, k -> new EnumMap<>(EventPriority.class))
                    .computeIfAbsent(priority, k -> new ArrayList<>()).add(listener);
        }
    }

    public void unregister(int id, IEventListener listener) {
        synchronized (LOCK) {
            EnumMap<EventPriority, List<IEventListener>> own = buses.get(id);
            if (own != null) own.values().forEach(list -> list.remove(listener));
        }
    }

    public static void unregisterAll(int id, IEventListener listener) {
        synchronized (LOCK) {
            for (ListenerList list : ALL) list.unregister(id, listener);
        }
    }
}
