// Stand-in for Vault Hunters (iskallia.vault.core.event.Event): only the members the mod uses.
package iskallia.vault.core.event;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public abstract class Event<T extends Event<T, E>, E> {
    private final Map<Object, Consumer<E>> listeners = new ConcurrentHashMap<>();

    public Event<T, E> register(Object reference, Consumer<E> listener) {
        listeners.merge(reference, listener, Consumer::andThen);
        return this;
    }

    public void release(Object reference) {
        listeners.remove(reference);
    }

    public void invoke(E event) {
        for (Consumer<E> listener : listeners.values()) {
            listener.accept(event);
        }
    }
}
