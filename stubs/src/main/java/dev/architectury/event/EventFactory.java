// Stand-in for Architectury API (dev.architectury.event.EventFactory): only the members the mod uses.
package dev.architectury.event;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class EventFactory {
    private EventFactory() {
    }

    public static <T> Event<T> createLoop(Class<T> type) {
        List<T> listeners = new CopyOnWriteArrayList<>();
        T invoker = type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            for (T listener : listeners) {
                invokeMethod(listener, method, args);
            }
            return null;
        }));
        return new Event<>(invoker, listeners);
    }

    private static Object invokeMethod(Object listener, Method method, Object[] args) throws Throwable {
        return MethodHandles.lookup().unreflect(method).bindTo(listener).invokeWithArguments(args == null ? new Object[0] : args);
    }
}
