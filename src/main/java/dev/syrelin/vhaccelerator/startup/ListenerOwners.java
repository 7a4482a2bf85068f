package dev.syrelin.vhaccelerator.startup;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraftforge.eventbus.api.IEventListener;

/**
 * The Forge mod owning the code behind an event listener, so the startup report
 * can name the mod rather than only the position of a subscriber. The
 * reference is an owner class name, resolved through caller supplied lookups.
 */
final class ListenerOwners {

    /** Capture pattern formatted as {@code ASM: <methodName>(Event)[class signature]}. */
    private static final Pattern READABLE_METHOD =
            Pattern.compile("([\\w$<>]+)\\(.*\\)[\\w\\[/;$]+$");
    /** The leading class name of an {@code ASM: class <name>} static listener. */
    private static final Pattern READABLE_STATIC =
            Pattern.compile("^ASM: class ([\\w.$]+)");
    private static final String LAMBDA_MARK = "$$Lambda";

    private final Function<Class<?>, String> modOfClass;
    private final Map<Class<?>, String> cache = new HashMap<>();

    ListenerOwners(Function<Class<?>, String> modOfClass) {
        this.modOfClass = modOfClass;
    }

    /** Describes a subscriber by its inner listener, never the timing wrapper. */
    LifecycleListenerLedger.Described describe(IEventListener subscriber) {
        // Unwrap the timing wrapper first, or every timed listener would be attributed to this
        // package's wrapper class and not to its real owner.
        IEventListener inner = subscriber instanceof LifecycleListenerWrapping.TimedListener wrapped
                ? wrapped.delegate() : subscriber;
        // Forge's ASM listener names itself with the target method, so the
        // method name is read from its string form.
        String readable = String.valueOf(inner);
        String method = null;
        String hostClass = null;
        Class<?> host;
        if (readable.startsWith("ASM: ")) {
            Matcher m = READABLE_METHOD.matcher(readable);
            if (m.find()) {
                method = m.group(1);
            }
            // Null for static listeners, whose owner is then read by name from the descriptor,
            // since no instance exists to load a class from.
            host = instanceClass(inner);
            if (host == null) {
                Matcher stat = READABLE_STATIC.matcher(readable);
                if (stat.find()) {
                    hostClass = stat.group(1);
                }
            }
        } else {
            // Lambda listeners cannot be named by a readable descriptor, so the
            // owner is taken from what the lambda captured.
            host = capturedOwner(inner, 0);
            method = "lambda";
        }
        // Last resort when neither an instance nor a parsed name is found: the listener's own
        // class.
        if (host == null && hostClass == null) {
            host = inner.getClass();
        }
        if (hostClass == null) {
            // Lambda suffixes are stripped, so "a.B$$Lambda$12" reports as "a.B".
            hostClass = hostName(host.getName());
        }
        // Without a loaded class, only the name prefix can attribute the owner.
        String mod = host == null ? namePrefixMod(hostClass) : modFor(host);
        return new LifecycleListenerLedger.Described(mod, method == null ? hostClass : hostClass + "#" + method);
    }

    private String modFor(Class<?> cls) {
        // Each class is resolved once, and the name-prefix fallback is cached too, so a lookup
        // that failed is not retried. The value is never null, because namePrefixMod always
        // returns a name.
        return cache.computeIfAbsent(cls, c -> {
            String resolved = null;
            try {
                resolved =
                        modOfClass.apply(c);
            } catch (RuntimeException | LinkageError ignored) {
                // A failed lookup falls back to the class name prefix.
            }
            return resolved == null ? namePrefixMod(c.getName())
                    : resolved;
        });
    }

    /** The platform owners are the only class name prefixes safe to use here. */
    private static String namePrefixMod(String className) {
        if (className.startsWith("net.minecraftforge.")) {
            return "forge";
        }
        if (className.startsWith("net.minecraft.") || className.startsWith("com.mojang.")) {
            return "minecraft";
        }
        // Any other package gives "unknown" rather than a mod guessed from its package name.
        return "unknown";
    }

    /**
     * The class of the object an {@code ASMEventHandler} invokes, read off its
     * {@code instance} field. Null for static listeners and any unexpected
     * layout, in which case the owner falls back to the host class name.
     */
    private static Class<?> instanceClass(IEventListener asmHandler) {
        try {
            // getDeclaredField searches only this exact class, so a subclass layout ends in the
            // catch and returns null.
            Field handlerField = asmHandler.getClass().getDeclaredField("handler");
            if (!handlerField.trySetAccessible()) {
                return null;
            }
            Object invoker = handlerField.get(asmHandler);
            if (invoker == null) {
                return null;
            }
            // getField finds public fields only.
            Field instanceField = invoker.getClass().getField("instance");
            Object instance = instanceField.get(invoker);
            return instance == null ? null : instance.getClass();
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ex) {
            return null;
        }
    }

    /** First user-code object captured by a lambda, descending into nested lambdas. */
    private static Class<?> capturedOwner(Object subscriber, int depth) {
        // Depths 0 to 2 are searched, so lambdas nested more than three deep, or capturing each
        // other in a cycle, stop here.
        if (depth > 2) {
            return null;
        }
        Class<?> firstUserClass = null;
        for (Field field : subscriber.getClass().getDeclaredFields()) {
            // Static and primitive fields cannot hold a captured object.
            if (Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive()) {
                continue;
            }
            try {
                if (!field.trySetAccessible()) {
                    continue;
                }
                Object captured = field.get(subscriber);
                if (captured == null) {
                    continue;
                }
                String className = captured.getClass().getName();
                // JDK and event-bus objects never identify the owning mod.
                if (className.startsWith("java.") || className.startsWith("net.minecraftforge.eventbus.")) {
                    continue;
                }
                // A captured lambda is searched for its own captured owner first.
                if (className.contains(LAMBDA_MARK)) {
                    // A nested owner wins at once, even over a user class found earlier. If
                    // nothing is found inside, the lambda's own class may still be kept.
                    Class<?> nested = capturedOwner(captured, depth + 1);
                    if (nested != null) {
                        return nested;
                    }
                }
                if (firstUserClass == null) {
                    firstUserClass = captured.getClass();
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                // A hostile or incompatible lambda must not break diagnostics.
            }
        }
        // Null when nothing qualifies; the caller then uses the lambda's class.
        return firstUserClass;
    }

    /** The enclosing-class portion of a lambda class name, else the name itself. */
    static String hostName(String className) {
        int mark = className.indexOf(LAMBDA_MARK);
        return mark >= 0 ? className.substring(0, mark) : className;
    }
}
