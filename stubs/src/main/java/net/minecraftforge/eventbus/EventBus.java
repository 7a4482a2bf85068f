// Stand-in for Forge EventBus 5.0 (net.minecraftforge.eventbus.EventBus): only the members the mod uses.
package net.minecraftforge.eventbus;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventListenerHelper;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.GenericEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.IEventListener;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus implements IEventBus {
    private static final AtomicInteger maxID = new AtomicInteger();
    private final int busID = maxID.getAndIncrement();
    /**
     * Keyed by identity, so equal objects register separately; Forge's bus keys this map with
     * equals.
     */
    private final Map<Object, List<IEventListener>> listeners = Collections.synchronizedMap(new IdentityHashMap<>());

    @Override
    public void register(Object target) {
        if (listeners.containsKey(target)) return;
        boolean isStatic = target instanceof Class;
        Class<?> owner = isStatic ? (Class<?>) target : target.getClass();
        for (Class<?> c = owner; c != null && c != Object.class; c = c.getSuperclass()) {
            // Takes methods of any visibility; Forge's bus scans getMethods, so non-public
            // @SubscribeEvent methods are never registered there.
            for (Method method : c.getDeclaredMethods()) {
                if (!method.isAnnotationPresent(SubscribeEvent.class) || Modifier.isStatic(method.getModifiers()) != isStatic) continue;
                Class<?>[] params = method.getParameterTypes();
                if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                    throw new IllegalArgumentException("Method " + method + " has @SubscribeEvent but does not take one Event");
                }
                try {
                    ASMEventHandler handler = new ASMEventHandler(target, method, GenericEvent.class.isAssignableFrom(params[0]));
                    add(target, params[0], handler.getPriority(), handler);
                } catch (IllegalAccessException e) {
                    throw new IllegalArgumentException("Cannot subscribe " + method, e);
                }
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> consumer) {
        IEventListener listener = e -> {
            if (!e.isCancelable() || !e.isCanceled()) consumer.accept((T) e);
        };
        add(consumer, eventType(consumer), EventPriority.NORMAL, listener);
    }

    private void add(Object owner, Class<?> eventType, EventPriority priority, IEventListener listener) {
        EventListenerHelper.getListenerList(eventType).register(busID, priority, listener);
        listeners.computeIfAbsent(owner, k -> new ArrayList<>()).add(listener);
    }

    @Override
    public void unregister(Object object) {
        List<IEventListener> removed = listeners.remove(object);
        if (removed != null) removed.forEach(l -> ListenerList.unregisterAll(busID, l));
    }

    @Override
    public boolean post(Event event) {
        // A throwing listener propagates at once; Forge's bus first hands the throwable to its
        // exception handler, which logs it, then rethrows.
        for (IEventListener listener : event.getListenerList().getListeners(busID)) {
            listener.invoke(event);
        }
        return event.isCancelable() && event.isCanceled();
    }

    // The event class a lambda listens for: the last parameter of the method the lambda class calls,
    // read from that class's constant pool (the lambda carries no generic type of its own).
    private static Class<?> eventType(Object lambda) {
        try {
            Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            unsafeField.setAccessible(true);
            sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
            Field implField = MethodHandles.Lookup.class.getDeclaredField("IMPL_LOOKUP");
            MethodHandles.Lookup lookup = (MethodHandles.Lookup) unsafe.getObject(unsafe.staticFieldBase(implField), unsafe.staticFieldOffset(implField));
            Class<?> poolType = Class.forName("jdk.internal.reflect.ConstantPool");
            Object pool = lookup.findVirtual(Class.class, "getConstantPool", MethodType.methodType(poolType)).invoke(lambda.getClass());
            MethodHandle size = lookup.findVirtual(poolType, "getSize", MethodType.methodType(int.class));
            MethodHandle member = lookup.findVirtual(poolType, "getMemberRefInfoAt", MethodType.methodType(String[].class, int.class));
            for (int i = (int) size.invoke(pool) - 1; i > 0; i--) {
                String[] ref;
                try {
                    ref = (String[]) member.invoke(pool, i);
                } catch (RuntimeException notMember) {
                    continue;
                }
                if (!ref[2].startsWith("(") || ref[1].equals("<init>") || ref[2].startsWith("()")) continue;
                org.objectweb.asm.Type[] args = org.objectweb.asm.Type.getArgumentTypes(ref[2]);
                if (args[args.length - 1].getSort() != org.objectweb.asm.Type.OBJECT) continue;
                Class<?> type = Class.forName(args[args.length - 1].getClassName(), false, lambda.getClass().getClassLoader());
                if (Event.class.isAssignableFrom(type)) return type;
            }
        } catch (Throwable t) {
            throw new IllegalStateException("Cannot resolve the event type of listener " + lambda, t);
        }
        throw new IllegalStateException("Cannot resolve the event type of listener " + lambda);
    }
}
