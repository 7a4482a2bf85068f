package dev.syrelin.vhaccelerator.registry;

import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ObjectHolderRegistry;

/**
 * Indexed dispatch around Forge's object-holder registry events. Instead of
 * running every handler for every registry event, the handler list is indexed
 * once and only the handlers relevant to the event's registry plus the
 * always-run ones are visited, in the same relative order.
 *
 * <p>The registry key is announced before the event, and the filter passed to
 * {@code ObjectHolderRegistry} is only trusted if it is a GameData lambda that
 * accepts the announced key and rejects a control key. Otherwise the caller
 * runs its plain loop.
 */
public final class ObjectHolderDispatch {
    /** Forced rebuilds per dispatcher before it permanently falls back. */
    private static final int MAX_REBUILDS = 8;

    /**
     * A key no real registry uses. It is used solely as the negative control
     * when checking a filter (it never receives real events).
     */
    private static final ResourceLocation PROBE = new ResourceLocation("vhaccelerator", "object_holder_probe_never_registered");
    /** The key the next event fan-out carries, recorded on the mutating thread. */
    private static final ThreadLocal<ResourceLocation> ANNOUNCED = new ThreadLocal<>();
    /** The key the current {@code addRegistry} call's filter is proven to select. */
    private static final ThreadLocal<ResourceLocation> ACTIVE = new ThreadLocal<>();

    /**
     * classifier is written before this field in engine(), so a thread that reads a non-null
     * dispatch also sees classifier.
     */
    private static volatile HolderDispatch<Object> dispatch;
    private static volatile ForgeHolderClassifier classifier;

    /** Class-name prefix of the GameData lambdas accepted as filters. */
    static final String ANNOUNCED_FILTER_PREFIX = "net.minecraftforge.registries.GameData$$Lambda";

    private ObjectHolderDispatch() { }

    /** Records the registry name about to be mutated, on the mutating thread. */
    public static void announce(ResourceLocation registryName) {
        ANNOUNCED.set(registryName);
    }

    public static void clearAnnouncement() {
        ANNOUNCED.remove();
    }

    /**
     * Called with the filter of an {@code ObjectHolderRegistry} event on the
     * same thread, after {@link #announce}. Always consumes the announcement.
     * The announced key becomes active only if the filter's class name starts
     * with the expected prefix, the filter accepts the announced key and
     * rejects the control key.
     */
    public static void enter(Predicate<ResourceLocation> filter) {
        enter(filter, ANNOUNCED_FILTER_PREFIX);
    }

    static void enter(Predicate<ResourceLocation> filter, String filterClassPrefix) {
        ResourceLocation name = ANNOUNCED.get();
        // Both are cleared first, so an earlier announcement or active key never carries into this
        // event, whatever the outcome.
        ANNOUNCED.remove();
        ACTIVE.remove();
        // Only filters whose class name starts with the prefix are trusted; anything else leaves
        // no active key and the caller loops plainly.
        if (name == null || filter == null || !filter.getClass().getName().startsWith(filterClassPrefix)) {
            return;
        }
        try {
            // A filter that accepts the probe, such as one that accepts everything, is not
            // selective and is rejected.
            if (filter.test(name) && !filter.test(PROBE)) {
                ACTIVE.set(name);
            }
        } catch (RuntimeException ignored) {
            // A throwing filter leaves ACTIVE cleared.
        }
    }

    static ResourceLocation activeKey() {
        return ACTIVE.get();
    }

    /**
     * Runs {@code body} over the holders relevant to the active key and returns
     * {@code true}. Returns {@code false} when there is no active key, the
     * registry class is not reviewed or the index is unusable, in which case
     * the caller must run its own full loop. The active key is consumed.
     */
    public static boolean forEach(Set<?> holders, Consumer<?> body) {
        ResourceLocation key = ACTIVE.get();
        if (key == null) {
            return false;
        }
        // Removed before any check, so each active key serves exactly one forEach call, even one
        // that returns false.
        ACTIVE.remove();
        HolderDispatch<Object> engine;
        Consumer<Object> loopBody;
        HolderDispatchIndex<Object> snapshot;
        try {
            engine = engine();
            // When ObjectHolderRegistry is unreviewed the plain loop is kept, even though the
            // engine exists.
            if (!classifier.registryClassReviewed()) {
                return false;
            }
            @SuppressWarnings("unchecked")
            Set<Object> source = (Set<Object>) holders;
            @SuppressWarnings("unchecked")
            Consumer<Object> cast = (Consumer<Object>) body;
            loopBody = cast;
            // The monitor of ObjectHolderRegistry.class serves as the source lock. Mutations of
            // holders must run under that same monitor for an index to match a locked state.
            snapshot = engine.prepare(source, ObjectHolderRegistry.class);
        } catch (RuntimeException | LinkageError failure) {
            return false;
        }
        if (snapshot == null) {
            return false;
        }
        // Handlers run outside the try, so their exceptions reach the caller unchanged.
        snapshot.visit(key, loopBody);
        engine.record(snapshot, key);
        return true;
    }

    /** Drops the cached index. */
    public static void releaseIndex() {
        HolderDispatch<Object> engine = dispatch;
        if (engine != null) {
            engine.release();
        }
    }

    /** Invalidates the cached index. Never takes the dispatch lock. */
    public static void mutated() {
        HolderDispatch<Object> engine = dispatch;
        if (engine != null) {
            engine.mutated();
        }
    }

    private static HolderDispatch<Object> engine() {
        HolderDispatch<Object> engine = dispatch;
        if (engine == null) {
            // Double-checked creation: resolve runs at most once, and classifier is published
            // before dispatch.
            synchronized (ObjectHolderDispatch.class) {
                engine = dispatch;
                if (engine == null) {
                    ForgeHolderClassifier resolved = ForgeHolderClassifier.resolve(ObjectHolderDispatch.class.getClassLoader());
                    classifier = resolved;
                    engine = new HolderDispatch<>(resolved, MAX_REBUILDS);
                    dispatch = engine;
                }
            }
        }
        return engine;
    }

    /** One log line for the startup runtime report, or {@code null}. */
    public static String summaryLine() {
        HolderDispatch<Object> engine = dispatch;
        ForgeHolderClassifier resolved = classifier;
        if (engine == null || resolved == null) {
            return null;
        }
        if (!resolved.registryClassReviewed()) {
            return "Object-holder dispatch index: not used (ObjectHolderRegistry is not a reviewed Forge build)";
        }
        HolderDispatch.Summary s = engine.summary();
        // There is nothing to report until an event has run or the engine has switched off.
        if (s.events() == 0 && !s.disabled()) {
            return null;
        }
        return "Object-holder dispatch index: " + s.events()
                + " registry events visited " + s.visited()
                + " handlers instead of " + s.fullPassEquivalent()
                + " (" + s.handlers() + " handlers, " + s.buckets() + " registries, "
                + s.alwaysVisited() + " always visited, " + s.builds() + " builds"
                + (s.disabled() ? ", switched off after repeated changes" : "")
                + "; ObjectHolderRef " + (resolved.indexesObjectHolderRefs() ? "indexed" : "layout not reviewed")
                + ", RegistryObject " + (resolved.indexesRegistryKeyHandlers() ? "indexed" : "layout not reviewed")
                + ")";
    }
}
