// Stand-in for Forge EventBus 5.0 (net.minecraftforge.eventbus.ASMEventHandler): only the members the mod uses.
package net.minecraftforge.eventbus;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.GenericEvent;
import net.minecraftforge.eventbus.api.IEventListener;
import net.minecraftforge.eventbus.api.SubscribeEvent;

// The listener for one @SubscribeEvent method. Where the real bus generates a class per method, the
// invoker here holds a method handle; it keeps the owner object in its public "instance" field.
public class ASMEventHandler implements IEventListener {
    private final IEventListener handler;
    private final SubscribeEvent subInfo;
    private final String readable;
    private final Type filter;

    public ASMEventHandler(Object target, Method method, boolean isGeneric) throws IllegalAccessException {
        handler = new Invoker(Modifier.isStatic(method.getModifiers()) ? null : target, method);
        subInfo = method.getAnnotation(SubscribeEvent.class);
        readable = "ASM: " + target + " " + method.getName() + org.objectweb.asm.Type.getMethodDescriptor(method);
        Type type = method.getGenericParameterTypes()[0];
        // A parameterized argument such as List<String> is kept whole and never equals the event's
        // Class; Forge reduces it to its raw type first.
        filter = isGeneric && type instanceof ParameterizedType p ? p.getActualTypeArguments()[0] : null;
    }

    @Override
    public void invoke(Event event) {
        if ((!event.isCancelable() || !event.isCanceled() || subInfo.receiveCanceled())
                && (filter == null || filter == ((GenericEvent<?>) event).getGenericType())) {
            handler.invoke(event);
        }
    }

    public EventPriority getPriority() {
        return subInfo.priority();
    }

    @Override
    public String toString() {
        return readable;
    }

    public static final class Invoker implements IEventListener {
        public final Object instance;
        private final MethodHandle method;

        Invoker(Object instance, Method method) throws IllegalAccessException {
            method.setAccessible(true);
            MethodHandle handle = MethodHandles.lookup().unreflect(method);
            this.instance = instance;
            this.method = instance == null ? handle : handle.bindTo(instance);
        }

        @Override
        public void invoke(Event event) {
            try {
                method.invoke(event);
            } catch (RuntimeException | Error e) {
                throw e;
            } catch (Throwable t) {
                throw new RuntimeException(t);
            }
        }
    }
}
