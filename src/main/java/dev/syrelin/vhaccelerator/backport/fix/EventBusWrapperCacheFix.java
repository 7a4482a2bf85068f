/*
 * Replaces a private static HashMap in Forge EventBus's ASMEventHandler with a map that locks on
 * get, put and containsKey. The replacement happens at most once per process. It requires EventBus
 * 5.0.3, matching SHA-256 digests of two class files, exact field types and modifiers, and an
 * untouched cache and ID counter. Any mismatch yields a FALLBACK result with a reason and leaves
 * EventBus as it was. The swap is a compare-and-swap on the static field, done through
 * reflectively obtained `sun.misc.Unsafe`. The first result is cached in STARTUP, logged once, and
 * exposed by `unavailableReason`.
 */
package dev.syrelin.vhaccelerator.backport.fix;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.jar.Manifest;

/**
 * Replaces Forge EventBus's wrapper cache with a synchronized map, but only after verifying the
 * reviewed version and bytecode, the field layout, the current cache identity and that no wrapper
 * has been generated yet.
 */
public final class EventBusWrapperCacheFix {
    /**
     * Configuration key, also quoted in result and log messages.
     */
    public static final String SETTING = "backports.eventBusWrapperCacheConcurrencyFix";
    static final String OWNER = "net.minecraftforge.eventbus.ASMEventHandler";
    /**
     * Expected SHA-256 hex digests of the two class files, compared in `layoutProblem`.
     */
    static final String BODY = "cf185cf304ba5206c71be7a9ba3bf5cb4bf62a3a04719eb249347f5c4746aa47";
    static final String LOADER_BODY = "9b770e10a6483e78269c977547917e7f1eaf934fb69f462e8acfba52ae366f35";
    /**
     * The one Installation shared by `install` and `unavailableReason`.
     */
    private static final Installation STARTUP = new Installation();
    private EventBusWrapperCacheFix() {}

    public enum State { DISABLED, APPLIED, FALLBACK }
    public record Result(State state, String reason) {}

    /** Installs once; later calls return the first result. */
    public static Result install(boolean enabled, Consumer<String> info, Consumer<String> warn) {
        // Looks up the class through this class's loader without initializing it.
        return STARTUP.apply(enabled,
                () -> Class.forName(OWNER, false, EventBusWrapperCacheFix.class.getClassLoader()),
                EventBusWrapperCacheFix::unsafeWriter, info, warn);
    }

    /** The fallback reason, or null when the fix was applied or disabled. */
    public static synchronized String unavailableReason() {
        // `result` is volatile, so this reads the value published by `apply` even though the two
        // methods lock different monitors.
        Result result = STARTUP.result;
        return result == null ? "EventBus wrapper cache installation was not attempted"
                : result.state() == State.FALLBACK ? result.reason() : null;
    }

    static final class Installation {
        private volatile Result result;

        /**
         * The first call decides and logs; later calls ignore their arguments and return that
         * result without logging.
         */
        synchronized Result apply(boolean enabled, OwnerLookup lookup, WriterFactory writer, Consumer<String> info,
                Consumer<String> warn) {
            if (result == null) {
                result = install(enabled, lookup, writer);
                log(result, info, warn);
            }
            return result;
        }
    }

    /**
     * These three interfaces let `install` take its class lookup and field writer as parameters.
     */
    @FunctionalInterface interface OwnerLookup { Class<?> get() throws Throwable; }
    @FunctionalInterface interface WriterFactory { Writer get() throws Throwable; }
    @FunctionalInterface interface Writer { boolean replace(Field field, Object expected, Object replacement) throws Throwable; }

    static Result install(boolean enabled, OwnerLookup lookup, WriterFactory writerFactory) {
        if (!enabled) return new Result(State.DISABLED, "disabled by " + SETTING);
        try {
            Class<?> owner = lookup.get();
            // Version and bytecode are checked before any field is touched. A missing class file
            // counts as changed.
            String incompatibility = layoutProblem(version(owner), bytes(owner, "ASMEventHandler.class"),
                    bytes(owner, "ASMEventHandler$ASMClassLoader.class"));
            if (incompatibility != null) return fallback(incompatibility);

            // The fields are looked up only after the bytecode matched; `field` throws if a type
            // or modifier set differs, which ends in the catch below.
            Field cache = field(owner, "cache", HashMap.class);
            Field ids = field(owner, "IDs", AtomicInteger.class);
            Field loader = field(owner, "LOADER", Class.forName(OWNER + "$ASMClassLoader", false, owner.getClassLoader()));
            if (!cache.trySetAccessible() || !ids.trySetAccessible() || !loader.trySetAccessible())
                return fallback("private EventBus fields are not accessible");

            Object original = cache.get(null), counter = ids.get(null);
            if (original == null || original.getClass() != HashMap.class || counter == null
                    || counter.getClass() != AtomicInteger.class || loader.get(null) == null)
                return fallback("EventBus runtime field layout changed");
            AtomicInteger idCounter = (AtomicInteger) counter;
            // A zero counter and an empty cache mean no wrapper class has been generated yet, so
            // nothing is lost by swapping the map.
            if (idCounter.get() != 0 || !((HashMap<?, ?>) original).isEmpty())
                return fallback("wrapper generation already started; early installation required");

            SynchronizedCache replacement = new SynchronizedCache();
            Result success = new Result(State.APPLIED, "EventBus 5.0.3 wrapper cache synchronized before first wrapper");
            // The writer is obtained before the re-check, so the re-check is the last step before
            // the swap.
            Writer write = writerFactory.get();
            if (idCounter.get() != 0 || !((HashMap<?, ?>) original).isEmpty())
                return fallback("wrapper generation started during preflight");
            // The compare-and-swap succeeds only if the field still holds `original`.
            return write.replace(cache, original, replacement) ? success
                    : fallback("EventBus cache was replaced by another owner");
        } catch (Throwable failure) {
            // The reflective writer wraps Unsafe failures in InvocationTargetException; the
            // cause's simple class name becomes the reason.
            if (failure instanceof InvocationTargetException wrapped && wrapped.getCause() != null) failure = wrapped.getCause();
            return fallback("access unavailable: " + failure.getClass().getSimpleName());
        }
    }

    /**
     * DISABLED is not logged, and a throwing consumer cannot disturb the cached result.
     */
    static void log(Result result, Consumer<String> info, Consumer<String> warn) {
        try {
            if (result.state() == State.APPLIED) info.accept("Applied " + SETTING + ": " + result.reason());
            else if (result.state() == State.FALLBACK)
                warn.accept("Skipping " + SETTING + "; retained original EventBus behavior: " + result.reason());
        } catch (Throwable ignored) {
            // Logging failures are ignored.
        }
    }

    /**
     * Returns null when everything matches. A null version yields "unsupported EventBus version
     * null".
     */
    static String layoutProblem(String version, byte[] owner, byte[] loader) throws Exception {
        if (!"5.0.3".equals(version)) return "unsupported EventBus version " + version;
        if (owner == null || !BODY.equals(hash(owner))) return "ASMEventHandler reviewed bytecode changed";
        if (loader == null || !LOADER_BODY.equals(hash(loader))) return "ASM wrapper class-loader bytecode changed";
        return null;
    }

    private static String hash(byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    private static Result fallback(String reason) { return new Result(State.FALLBACK, reason); }

    private static Field field(Class<?> owner, String name, Class<?> type) throws Exception {
        Field field = owner.getDeclaredField(name);
        // The modifiers must be exactly private, static and final; any additional modifier is
        // rejected.
        if (field.getType() != type || field.getModifiers() != (Modifier.PRIVATE | Modifier.STATIC | Modifier.FINAL))
            throw new IllegalStateException("EventBus field changed: " + name);
        return field;
    }

    private static byte[] bytes(Class<?> owner, String relative) throws Exception {
        try (InputStream input = owner.getResourceAsStream(relative)) {
            // The resource name is resolved relative to the owner's package; an absent file gives
            // null.
            return input == null ? null : input.readAllBytes();
        }
    }

    /**
     * Prefers the module descriptor's raw version. Otherwise it reads Implementation-Version from
     * the jar or module manifest section and drops everything from the first "+", so "5.0.3+7"
     * becomes "5.0.3".
     */
    static String version(Class<?> owner) throws Exception {
        if (owner.getModule().isNamed() && owner.getModule().getDescriptor().rawVersion().isPresent())
            return owner.getModule().getDescriptor().rawVersion().get();
        var resource = owner.getResource("ASMEventHandler.class");
        if (resource == null) return null;
        Manifest manifest;
        if (resource.openConnection() instanceof JarURLConnection connection) {
            manifest = connection.getManifest();
        } else if (owner.getModule().isNamed()) {
            try (InputStream input = owner.getModule().getResourceAsStream("META-INF/MANIFEST.MF")) {
                manifest = input == null ? null : new Manifest(input);
            }
        } else return null;
        if (manifest == null) return null;
        var attributes = manifest.getAttributes("net/minecraftforge/eventbus/service/");
        String value = attributes == null ? null : attributes.getValue("Implementation-Version");
        return value == null ? null : value.split("\\+", 2)[0];
    }

    /**
     * Looks up Unsafe's methods once; the returned writer then invokes them for each field it is
     * given.
     */
    static Writer unsafeWriter() throws Throwable {
        Class<?> type = Class.forName("sun.misc.Unsafe");
        Field singleton = type.getDeclaredField("theUnsafe");
        if (!singleton.trySetAccessible()) throw new IllegalAccessException("Unsafe unavailable");
        Object unsafe = singleton.get(null);
        Method base = type.getMethod("staticFieldBase", Field.class);
        Method offset = type.getMethod("staticFieldOffset", Field.class);
        Method cas = type.getMethod("compareAndSwapObject", Object.class, long.class, Object.class, Object.class);
        return (field, expected, replacement) -> {
            Object holder = base.invoke(unsafe, field);
            long position = (Long) offset.invoke(unsafe, field);
            // The static field's base and offset feed `compareAndSwapObject`, which returns false
            // if the field no longer holds `expected`.
            return (Boolean) cas.invoke(unsafe, holder, position, expected, replacement);
        };
    }

    /**
     * `containsKey`, `get` and `put` each lock the map instance, so those calls from different
     * threads run one at a time.
     */
    static final class SynchronizedCache extends HashMap<Method, Class<?>> {
        @Override public synchronized boolean containsKey(Object key) { return super.containsKey(key); }
        @Override public synchronized Class<?> get(Object key) { return super.get(key); }
        @Override public synchronized Class<?> put(Method key, Class<?> value) {
            return super.put(key, value);
        }
    }
}
