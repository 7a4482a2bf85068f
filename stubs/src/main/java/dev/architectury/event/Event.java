// Stand-in for Architectury API (dev.architectury.event.Event): only the members the mod uses.
package dev.architectury.event;

import java.util.List;

public final class Event<T> {
    private final T invoker;
    private final List<T> listeners;

    Event(T invoker, List<T> listeners) {
        this.invoker = invoker;
        this.listeners = listeners;
    }

    public T invoker() {
        return invoker;
    }

    public void register(T listener) {
        listeners.add(listener);
    }
}
