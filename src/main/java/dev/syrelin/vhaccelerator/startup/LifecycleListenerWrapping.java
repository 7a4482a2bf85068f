/*
 * For the given event types on one bus, replaces each listener registered directly for that event
 * with a TimedListener that measures wall time around the delegate and records it in a
 * LifecycleListenerLedger. rewrite reads the bus's listener array and leaves alone the listeners
 * also found in the parent event's list. It tracks EventPriority markers so that each replacement
 * returns at its original priority, then unregisters and re-registers the whole direct set. The
 * bus id is read reflectively from a private EventBus field. Installation remembers the touched
 * events so that uninstall can map each TimedListener back to its delegate.
 */
package dev.syrelin.vhaccelerator.startup;

import dev.syrelin.vhaccelerator.startup.LifecycleListenerLedger.Described;
import dev.syrelin.vhaccelerator.startup.LifecycleListenerLedger.Slot;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import net.minecraftforge.eventbus.ListenerList;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventListenerHelper;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.IEventListener;

/**
 * Per-listener timing over the lifecycle buses.
 *
 * <p>Each listener registered directly for an event on a bus is replaced by a timing wrapper that
 * records into a {@link LifecycleListenerLedger}, keeping its priority. Listeners inherited from
 * the parent event are never wrapped. An {@link Installation} restores the original listeners.
 */
final class LifecycleListenerWrapping {
    /**
     * Resolved once when the class loads; it is null when the field is missing or cannot be made
     * accessible, and busId then throws.
     */
    private static final Field BUS_ID = busIdField();

    private LifecycleListenerWrapping() {}

    static final class Installation {
        private final String busLabel;
        private final int busId;
        private final List<Class<? extends Event>> events = new ArrayList<>();
        /**
         * The sum of listeners replaced across events; uninstall does not reset it.
         */
        private int wrapped;

        private Installation(String busLabel, int busId) {
            this.busLabel = busLabel;
            this.busId = busId;
        }

        String busLabel() {
            return busLabel;
        }

        int wrappedListeners() {
            return wrapped;
        }

        /** Restores every wrapped listener and returns how many were restored. */
        int uninstall() {
            // Reuses rewrite with a mapper that unwraps any TimedListener on these events,
            // including ones this installation did not create. events is cleared afterwards, so a
            // second call restores nothing.
            int restored = 0;
            for (Class<? extends Event> event : events) {
                restored += rewrite(event, busId, listener -> listener instanceof TimedListener timed
                        ? timed.delegate
                        : listener);
            }
            events.clear();
            return restored;
        }
    }

    static Installation install(
            LifecycleListenerLedger ledger,
            String busLabel,
            int busId,
            Collection<Class<? extends Event>> eventTypes,
            Function<IEventListener, Described> describe) {
        Installation installation = new Installation(busLabel, busId);
        try {
            installEvents(ledger, installation, eventTypes, describe);
            return installation;
        } catch (RuntimeException | LinkageError | AssertionError failure) {
            // Partial wraps are never left installed.
            installation.uninstall();
            // If uninstall itself throws, that exception propagates in place of the original
            // failure.
            throw failure;
        }
    }

    private static void installEvents(
            LifecycleListenerLedger ledger,
            Installation installation,
            Collection<Class<? extends Event>> eventTypes,
            Function<IEventListener, Described> describe) {
        int busId = installation.busId;
        for (Class<? extends Event> event : eventTypes) {
            String eventName = event.getSimpleName();
            int count = rewrite(event, busId, listener -> {
                // Returning an already-wrapped listener unchanged keeps a second install over the
                // same events from stacking timers.
                if (listener instanceof TimedListener) {
                    return listener; // already wrapped
                }
                Slot slot =
                        ledger.register(eventName, () -> describe.apply(listener));
                if (slot == null) {
                    return listener; // ledger at capacity: leave the listener untouched
                }
                return new TimedListener(listener, ledger, slot);
            });
            installation.wrapped += count;
            // The event is remembered even when nothing was wrapped; uninstall then gets 0 from
            // rewrite without the list being touched.
            installation.events.add(event);
        }
    }

    private static int rewrite(
            Class<? extends Event> event, int busId, Function<IEventListener, IEventListener> mapper) {
        ListenerList list = EventListenerHelper.getListenerList(event);
        IEventListener[] current = list.getListeners(busId);
        // Parent-event listeners also appear in this array, so they are collected by identity and
        // skipped, leaving them in the parent's list.
        Set<IEventListener> inherited = Collections.newSetFromMap(new IdentityHashMap<>());
        Class<?> parentType = event.getSuperclass();
        if (parentType != null && Event.class.isAssignableFrom(parentType)) {
            @SuppressWarnings("unchecked")
            Class<? extends Event> parentEvent = (Class<? extends Event>) parentType;
            Collections.addAll(inherited, EventListenerHelper.getListenerList(parentEvent).getListeners(busId));
        }
        List<IEventListener> originals = new ArrayList<>();
        List<IEventListener> replacements = new ArrayList<>();
        List<EventPriority> priorities = new ArrayList<>();
        // The array places EventPriority markers ahead of each band; listeners take the last
        // marker seen, and NORMAL before the first one.
        EventPriority priority = EventPriority.NORMAL;
        int replaced = 0;
        for (IEventListener listener : current) {
            if (listener instanceof EventPriority marker) {
                priority = marker;
            } else if (!inherited.contains(listener)) {
                IEventListener replacement = mapper.apply(listener);
                if (replacement != listener) {
                    replaced++;
                }
                // Every direct listener is collected, changed or not, so the whole set is
                // re-registered in its original sequence.
                originals.add(listener);
                replacements.add(replacement);
                priorities.add(priority);
            }
        }
        // Nothing was changed, so the list is left untouched.
        if (replaced == 0) {
            return 0;
        }
        for (IEventListener original : originals) {
            // All originals are removed before any re-registration.
            list.unregister(busId, original);
        }
        for (int i = 0; i < originals.size(); i++) {
            try {
                list.register(busId, priorities.get(i), replacements.get(i));
            } catch (RuntimeException | LinkageError failure) {
                // Keep the listener registered, unwrapped, rather than losing it.
                list.register(busId, priorities.get(i), originals.get(i));
                // The failure is reported, and the loop goes on to the next listener.
                StartupDiagnostics.failure("lifecycle.rewrite", failure);
            }
        }
        // Counts the listeners the mapper changed, including any that fell back to their original
        // registration above.
        return replaced;
    }

    static int busId(IEventBus bus) {
        if (BUS_ID == null) {
            throw new IllegalStateException("EventBus bus id is not accessible");
        }
        try {
            // Throws IllegalStateException both when the field could not be resolved and when
            // reading it fails.
            return BUS_ID.getInt(bus);
        } catch (IllegalAccessException | IllegalArgumentException failure) {
            throw new IllegalStateException("EventBus bus id is not readable", failure);
        }
    }

    private static Field busIdField() {
        try {
            Field field = Class.forName("net.minecraftforge.eventbus.EventBus").getDeclaredField("busID");
            return field.trySetAccessible() ? field : null; // null when it cannot be made accessible
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            return null;
        }
    }

    /** Times each invocation of the wrapped listener; recording failures are reported, not thrown. */
    static final class TimedListener implements IEventListener {
        private final IEventListener delegate;
        private final LifecycleListenerLedger ledger;
        private final Slot slot;

        TimedListener(IEventListener delegate, LifecycleListenerLedger ledger, Slot slot) {
            this.delegate = delegate;
            this.ledger = ledger;
            this.slot = slot;
        }

        IEventListener delegate() {
            return delegate;
        }

        @Override
        public void invoke(Event event) {
            // The start is taken before the delegate runs. The finally block records even when the
            // delegate throws, and the delegate's exception still propagates.
            long start = System.nanoTime();
            try {
                delegate.invoke(event);
            } finally {
                try {
                    ledger.record(slot, Thread.currentThread().getName(), start, System.nanoTime());
                } catch (RuntimeException | LinkageError | AssertionError failure) {
                    // Recording failures are reported and swallowed, so they never replace the
                    // listener's own outcome.
                    StartupDiagnostics.failure("lifecycle.record", failure);
                }
            }
        }

        @Override
        public String listenerName() {
            // Name and toString forward to the delegate, so the wrapper reads like the original
            // listener.
            return delegate.listenerName();
        }

        @Override
        public String toString() {
            return delegate.toString();
        }
    }
}
