// Stand-in for Forge EventBus 5.0 (net.minecraftforge.eventbus.api.Event): only the members the mod uses.
package net.minecraftforge.eventbus.api;

import net.minecraftforge.eventbus.ListenerList;

public class Event {
    private boolean canceled;
    private EventPriority phase;

    public boolean isCancelable() {
        for (Class<?> c = getClass(); c != Event.class; c = c.getSuperclass()) {
            if (c.isAnnotationPresent(Cancelable.class)) return true;
        }
        return false;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean cancel) {
        if (!isCancelable()) throw new UnsupportedOperationException("Event " + getClass().getName() + " is not cancelable");
        canceled = cancel;
    }

    public EventPriority getPhase() {
        return phase;
    }

    /**
     * Accepts any value, even null; Forge's throws unless the new phase comes after the current
     * one.
     */
    public void setPhase(EventPriority value) {
        phase = value;
    }

    public ListenerList getListenerList() {
        return EventListenerHelper.getListenerList(getClass());
    }
}
