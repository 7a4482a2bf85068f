/*
 * Lets providers registered under a namespace supply block models and blockstate layers during a
 * resource reload. Registrations go into one process-wide registry. `begin` copies that registry
 * into a Session and runs each provider's `beforePreparation`. The bakery then reaches the session
 * through Access to look up models, prepare blockstates and merge them. Each provider is wrapped
 * in an Entry that runs its callbacks one at a time, catches failures and quarantines it until the
 * session ends. Callers open a session, query it, call `afterPreparation` and `beforeBaking`, and
 * finish with `afterBaking`, which closes the session and clears its caches.
 */
package dev.syrelin.vhaccelerator.api.client;

import com.mojang.datafixers.util.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.minecraft.client.renderer.block.model.BlockModel;
import net.minecraft.client.renderer.block.model.BlockModelDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Model API that lets namespaced providers contribute models and blockstate definitions during a
 * resource reload.
 */
public final class ModelBakeryEvents {
    /** The API generation accepted by this bridge. */
    public static final int API_VERSION = 1;

    /**
     * Used by Entry.fail to report quarantined providers.
     */
    private static final Logger LOGGER = LogManager.getLogger("VH Accelerator Model API");
    /**
     * Lives for the whole process and has no removal path, so a namespace stays taken once
     * registered.
     */
    private static final Registry REGISTRY = new Registry();
    private ModelBakeryEvents() {}

    /** Registers a provider for the current process lifetime. Duplicate namespaces are rejected. */
    public static Registration register(String namespace, int apiVersion, Listener listener) {
        return REGISTRY.register(namespace, apiVersion, listener);
    }

    public static boolean isRegistered(String namespace) {
        // The null check comes first because ConcurrentHashMap throws on a null key.
        return namespace != null && REGISTRY.listeners.containsKey(namespace);
    }

    /** Routes a resource lookup through the bakery when it exposes {@link Access}. */
    public static List<Resource> resources(Object bakery, ResourceManager resources, ResourceLocation location) throws IOException {
        // A bakery without Access falls back to the manager's own `m_7396_` lookup.
        return bakery instanceof Access access ? access.vhaccelerator$resources(resources, location) : resources.m_7396_(location);
    }

    /** Resolves a reload-scoped model contribution, or null when there is none. */
    public static BlockModel model(Object bakery, ResourceLocation location) {
        // Bakeries without Access, or with no open session, yield null, meaning the normal loader
        // handles the location.
        Session session = bakery instanceof Access access ? access.vhaccelerator$modelSession() : null;
        return session == null ? null : session.model(location);
    }

    /** Whether the open session holds a prepared blockstate contribution for the location. */
    public static boolean hasBlockState(Object bakery, ResourceLocation location) {
        Session session = bakery instanceof Access access ? access.vhaccelerator$modelSession() : null;
        // The key is rebuilt from just namespace and path, so only those two parts decide the
        // match against stored states.
        return session != null && !session.closed
                && session.states.containsKey(new ResourceLocation(location.m_135827_(), location.m_135815_()));
    }

    /** Carries a model and its source pack through the merge. */
    public record Model(String sourcePack, BlockModel value) {}
    /** One provider-owned blockstate layer with its source pack identity. */
    public record BlockStateDefinition(String sourcePack, BlockModelDefinition value) {}

    /** Opens a session for a reload and runs the providers' {@code beforePreparation} callbacks. */
    public static Session begin(ResourceManager resources) { return REGISTRY.begin(resources); }

    /**
     * Implemented by the bakery; the session it returns may be null outside a reload.
     */
    public interface Access {
        Session vhaccelerator$modelSession();
        List<Resource> vhaccelerator$resources(ResourceManager resources, ResourceLocation location) throws IOException;
    }

    /**
     * Returned by `register`. Only REGISTERED means the listener will be included in later
     * sessions.
     */
    public enum Registration { REGISTERED, DUPLICATE_NAMESPACE, UNSUPPORTED_VERSION, INVALID_ARGUMENT }

    /**
     * Optional provider callbacks. Exceptions, invalid results and re-entrant calls quarantine
     * that provider for the active reload.
     */
    public interface Listener {
        /**
         * A null result from `model` or `blockState` means no contribution and does not quarantine
         * the provider.
         */
        default void beforePreparation(ResourceManager resources) throws Exception {}
        default Model model(ResourceManager resources, ResourceLocation location) throws Exception { return null; }
        default BlockStateDefinition blockState(ResourceManager resources, ResourceLocation location, StateDefinition<Block, BlockState> states) throws Exception { return null; }
        default void afterPreparation(ResourceManager resources) throws Exception {}
        default void beforeBaking(ResourceManager resources) throws Exception {}
        default void afterBaking(ResourceManager resources) throws Exception {}
    }

    /** Reload-scoped merge context; closed by {@link #afterBaking()}. */
    public static final class Session {
        /**
         * Passed unchanged to every provider callback.
         */
        private final ResourceManager resources;
        /**
         * Active pack ids in the order the manager streams them; a pack's index in this list is
         * its precedence rank.
         */
        private final List<String> packs;
        /**
         * A TreeMap copy, so lifecycle callbacks run in namespace sort order, and it is read-only
         * for the whole session.
         */
        private final Map<String, Entry> listeners;
        /**
         * Blockstate contributions accepted by `prepareBlockState`; concurrent because preparation
         * may be called from several threads.
         */
        private final Map<ResourceLocation, BlockStateDefinition> states = new ConcurrentHashMap<>();
        /**
         * Locations already asked with no usable answer, so the provider is not asked again in
         * this session.
         */
        private final Set<ResourceLocation> stateMisses = ConcurrentHashMap.newKeySet();
        /**
         * Volatile so that `closed` set in `afterBaking` is seen by unlocked readers on other
         * threads.
         */
        private volatile boolean closed;

        private Session(ResourceManager resources, Map<String, Listener> snapshot) {
            this.resources = resources;
            packs = resources.m_7536_().map(PackResources::m_8017_).toList();
            Map<String, Entry> entries = new TreeMap<>();
            snapshot.forEach((namespace, listener) -> entries.put(namespace, new Entry(namespace, listener)));
            listeners = Collections.unmodifiableMap(entries);
        }

        /**
         * Picks the provider by the location's namespace. Paths starting with "builtin/" are never
         * offered to providers.
         */
        public BlockModel model(ResourceLocation location) {
            Entry entry = listeners.get(location.m_135827_());
            if (entry == null || closed || location.m_135815_().startsWith("builtin/")) return null;
            // Entry.call returns null when the provider is quarantined, throws or recurses.
            Model contribution = entry.call(() -> entry.listener.model(resources, location));
            if (contribution == null) return null;
            if (contribution.value() == null) {
                entry.fail(new IllegalArgumentException("Provider returned a null model"));
                return null;
            }
            // An unknown or null source pack quarantines the provider.
            if (!validPack(entry, contribution.sourcePack())) return null;
            ResourceLocation file = new ResourceLocation(location.m_135827_(), "models/" + location.m_135815_() + ".json");
            // If a real model file exists, its pack must not outrank the claimed pack. With packs
            // [a, b, c] and a claim for b (index 1), a file from c (index 2) wins and null is
            // returned, while a file from a (index 0) lets the contribution through.
            if (resources.m_7165_(file)) {
                try (Resource existing = resources.m_142591_(file)) {
                    int actual = packs.indexOf(existing.m_7816_()), claimed = packs.indexOf(contribution.sourcePack());
                    // A file from an unknown pack or a pack listed after the claimed one takes precedence.
                    if (actual < 0 || actual > claimed) return null;
                } catch (IOException | RuntimeException e) { entry.fail(e); return null; }
            }
            // Sets the model's `f_111416_` to the requested location string before handing it to
            // the bakery.
            contribution.value().f_111416_ = location.toString();
            return contribution.value();
        }

        /**
         * Returns true when a definition is stored for the location. That stored definition is
         * what `hasBlockState` and `mergeBlockState` read later.
         */
        public boolean prepareBlockState(ResourceLocation location, StateDefinition<Block, BlockState> definition) {
            Entry entry = listeners.get(location.m_135827_());
            // An unlocked fast path for known misses; the same checks repeat under the entry's
            // lock.
            if (entry == null || closed || stateMisses.contains(location)) return false;
            // Locks on the entry, so each provider is asked for at most one location at a time.
            // Entry.call locks the same monitor, which is reentrant, so the nested call does not
            // block.
            synchronized (entry) {
                if (states.containsKey(location)) return true;
                if (stateMisses.contains(location)) return false;
                BlockStateDefinition contribution = entry.call(() -> entry.listener.blockState(resources, location, definition));
                if (contribution != null && contribution.value() == null) entry.fail(new IllegalArgumentException("Provider returned a null blockstate definition"));
                // Every failed outcome, including a quarantined provider, is recorded as a miss so
                // later calls return false at once.
                if (contribution == null || contribution.value() == null || !validPack(entry, contribution.sourcePack())) {
                    stateMisses.add(location);
                    return false;
                }
                states.put(location, contribution);
                return true;
            }
        }

        /**
         * Builds a new list and leaves `original` untouched. The list comes back unchanged when
         * nothing was prepared or the session is closed.
         */
        public List<Pair<String, BlockModelDefinition>> mergeBlockState(ResourceLocation location,
                List<Pair<String, BlockModelDefinition>> original) {
            BlockStateDefinition contribution = states.get(location);
            if (contribution == null || closed) return original;
            List<Pair<String, BlockModelDefinition>> merged = new ArrayList<>(original);
            // Drops any layer already from the claimed pack, so the contribution replaces it
            // rather than duplicating it.
            merged.removeIf(pair -> contribution.sourcePack().equals(pair.getFirst()));
            int index = packs.indexOf(contribution.sourcePack()), insert = 0;
            // Keep layers from packs listed up to the claimed one ahead of the contribution.
            while (insert < merged.size()) {
                // The walk stops at the first layer from an unknown or later pack. With packs [a,
                // b, c], layers [a, c] and a claim for b, insert ends at 1, giving [a, b, c].
                int existing = packs.indexOf(merged.get(insert).getFirst());
                if (existing < 0 || existing > index) break;
                insert++;
            }
            merged.add(insert, Pair.of(contribution.sourcePack(), contribution.value()));
            return merged;
        }

        /**
         * Lifecycle callbacks skip quarantined providers and do nothing once the session is
         * closed.
         */
        public void afterPreparation() { lifecycle(listener -> listener.afterPreparation(resources)); }
        public void beforeBaking() { lifecycle(listener -> listener.beforeBaking(resources)); }
        /**
         * Synchronized with the `closed` check, so providers get `afterBaking` at most once per
         * session.
         */
        public synchronized void afterBaking() {
            if (closed) return;
            closed = true;
            // Passes cleanup=true, so quarantined providers still receive `afterBaking`.
            listeners.values().forEach(entry -> entry.call(() -> { entry.listener.afterBaking(resources); return null; }, true));
            states.clear();
            stateMisses.clear();
        }

        /**
         * A source pack must be one of this reload's active packs; anything else quarantines the
         * provider.
         */
        private boolean validPack(Entry entry, String name) {
            if (name != null && packs.contains(name)) return true;
            entry.fail(new IllegalArgumentException("Provider returned an inactive source pack"));
            return false;
        }

        private void lifecycle(Callback callback) {
            if (closed) return;
            listeners.values().forEach(entry -> entry.call(() -> { callback.accept(entry.listener); return null; }));
        }
    }

    /**
     * Callback and Query let provider lambdas throw checked exceptions into Entry.call.
     */
    @FunctionalInterface private interface Callback { void accept(Listener listener) throws Exception; }
    @FunctionalInterface private interface Query<T> { T get() throws Exception; }

    /**
     * Created fresh for each session, so quarantine lasts only until the next reload.
     */
    private static final class Entry {
        private final String namespace;
        private final Listener listener;
        /**
         * `calling` is only seen as true by the same thread, because other threads wait on the
         * monitor; so it detects re-entry from inside a callback.
         */
        private boolean disabled, calling;

        Entry(String namespace, Listener listener) { this.namespace = namespace; this.listener = listener; }

        synchronized <T> T call(Query<T> query) {
            return call(query, false);
        }

        /**
         * `cleanup` runs the query even when disabled. A result is dropped if the provider got
         * quarantined during its own call.
         */
        synchronized <T> T call(Query<T> query, boolean cleanup) {
            if (disabled && !cleanup) return null;
            if (calling) {
                fail(new IllegalStateException("Recursive model provider callback"));
                return null;
            }
            calling = true;
            try {
                T result = query.get();
                return disabled ? null : result;
            }
            catch (Exception | LinkageError | AssertionError e) {
                fail(e);
                return null;
            }
            finally {
                calling = false;
            }
        }

        /**
         * Logs once per entry; later failures are ignored.
         */
        synchronized void fail(Throwable failure) {
            if (disabled) return;
            disabled = true;
            LOGGER.error("Model provider {} failed; quarantined for this reload. Using the existing loader; bundled-only resources require the provider to recover on the next reload.", namespace, failure);
        }
    }

    static final class Registry {
        /**
         * Namespaces may contain only lowercase letters, digits, underscore, dot and hyphen.
         */
        private static final Pattern NAMESPACE = Pattern.compile("[a-z0-9_.-]+");
        private final Map<String, Listener> listeners = new ConcurrentHashMap<>();

        Registration register(String namespace, int apiVersion, Listener listener) {
            // The version is checked first, so a call with both a wrong version and a bad
            // namespace reports UNSUPPORTED_VERSION.
            if (apiVersion != API_VERSION) return Registration.UNSUPPORTED_VERSION;
            if (namespace == null || !NAMESPACE.matcher(namespace).matches() || listener == null) return Registration.INVALID_ARGUMENT;
            // `putIfAbsent` makes two concurrent registrations of one namespace yield exactly one
            // REGISTERED.
            return listeners.putIfAbsent(namespace, listener) == null
                    ? Registration.REGISTERED : Registration.DUPLICATE_NAMESPACE;
        }

        Session begin(ResourceManager resources) {
            // Copies the registry, so registrations made after this point wait for the next
            // session.
            Session session = new Session(resources, new TreeMap<>(listeners));
            session.lifecycle(listener -> listener.beforePreparation(resources));
            return session;
        }
    }
}
