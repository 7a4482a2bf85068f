/*
 * Calls a reflected listener method through a MethodHandle built once per Method and kept in a
 * concurrent map. Each handle takes a receiver and an argument array and returns Object, so one
 * invokeExact call site fits every method.
 */
package dev.syrelin.vhaccelerator.backport.modernfix.architectury;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ArchitecturyEventInvokers {
    private static final MethodType INVOKER_TYPE = MethodType.methodType(Object.class, Object.class, Object[].class);

    private static final Map<Method, MethodHandle> INVOKERS = new ConcurrentHashMap<>();

    private ArchitecturyEventInvokers() {
    }

    public static Object invoke(MethodHandles.Lookup lookup, Object listener, Method method, Object[] args) throws Throwable {
        MethodHandle invoker = INVOKERS.get(method);
        if (invoker == null) {
            MethodHandle created = lookup.unreflect(method)
                    .asFixedArity()
                    .asSpreader(Object[].class, method.getParameterCount())
                    .asType(INVOKER_TYPE);

            // If two threads build a handle for the same method, the first one stored is used by
            // both. Once a handle is cached, the lookup passed by later callers is ignored.
            MethodHandle existing = INVOKERS.putIfAbsent(method, created);
            invoker = existing != null ? existing : created;
        }

        return invoker.invokeExact(listener, args);
    }

    static int cachedCount() {
        return INVOKERS.size();
    }

    /**
     * Visible for tests.
     */
    static void clearForTests() {
        INVOKERS.clear();
    }
}
