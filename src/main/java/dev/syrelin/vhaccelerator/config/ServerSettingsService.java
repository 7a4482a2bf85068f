/*
 * Applies a batch of setting changes for a player and returns every setting's current value and
 * bounds. handle checks operator status, that the store is loaded and that each value fits its
 * definition, then checks operator status again before touching the store. Only values that differ
 * from the stored ones are written, followed by one save. If setting or saving throws, the old
 * values are written back and saved, and nothing is audited. Audit and afterSave run only after a
 * successful save.
 */
package dev.syrelin.vhaccelerator.config;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Server setting operation. Its ordering is fail-closed: operator,
 * initialization and exact typed validation precede the operator recheck
 * and disk transaction.
 */
public final class ServerSettingsService {
    public enum Status { OK, DENIED, INVALID, UNAVAILABLE, SAVE_FAILED }

    public record Definition(
            Object defaultValue,
            Number min,
            Number max,
            boolean restartRequired,
            Predicate<Object> validator
    ) {
        /**
         * Type match is exact by class, so an Integer value fails against a Long default; Double
         * NaN and infinities are rejected before the custom validator runs.
         */
        public boolean valid(Object value) {
            return value != null
                    && value.getClass() == defaultValue.getClass()
                    && (!(value instanceof Double d) || Double.isFinite(d))
                    && validator.test(value);
        }
    }

    public record Row(
            Object value,
            Object defaultValue,
            Number min,
            Number max,
            boolean restartRequired
    ) {}

    public record Result(Status status, Map<String, Row> values, List<String> restartKeys) {
        /**
         * Copies keep the given insertion order and detach the result from later changes to the
         * caller's collections.
         */
        public Result {
            values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
            restartKeys = List.copyOf(restartKeys);
        }
        public static Result failure(Status status) {
            return new Result(status, Map.of(), List.of());
        }
    }

    public interface Store {
        boolean loaded();
        Map<String, Definition> definitions();
        Object get(String key);
        void set(String key, Object value);
        /** Persists the current in-memory setting values. */
        void save();
        /** Called after a successful save. */
        void afterSave(String key, Object value);
        void audit(String player, String key, Object oldValue, Object newValue);
        default void failed(RuntimeException ex) {}
    }

    private ServerSettingsService() {}

    public static Result handle(
            BooleanSupplier operator,
            String player,
            Map<String, Object> request,
            Store store
    ) {
        if (!operator.getAsBoolean()) return Result.failure(Status.DENIED);
        if (!store.loaded()) return Result.failure(Status.UNAVAILABLE);

        Map<String, Definition> definitions = store.definitions();
        // A map holds no duplicate keys, so a request larger than the definitions must contain an
        // unknown key; e.g. 5 keys against 4 definitions fails here without any lookup.
        if (request.size() > definitions.size()) return Result.failure(Status.INVALID);
        for (Map.Entry<String, Object> change : request.entrySet()) {
            Definition definition = definitions.get(change.getKey());
            if (definition == null || !definition.valid(change.getValue())) {
                return Result.failure(Status.INVALID);
            }
        }

        // Operator status is checked again before any mutation.
        if (!operator.getAsBoolean()) return Result.failure(Status.DENIED);

        // Holds the old values of keys that really change, in request order; a request equal to
        // the store, e.g. a=5 while a is 5, leaves it empty, so no save, audit or hook runs and
        // the result is OK with no restart keys.
        Map<String, Object> before = new LinkedHashMap<>();
        request.forEach((key, value) -> {
            Object old = store.get(key);
            if (!Objects.equals(old, value)) before.put(key, old);
        });
        if (!before.isEmpty()) {
            try {
                before.keySet().forEach(key -> store.set(key, request.get(key)));
                store.save();
            } catch (RuntimeException ex) {
                // Rollback writes every old value back and saves again; a second failure is
                // attached as suppressed so the first cause reaches failed.
                before.forEach(store::set);
                try {
                    store.save();
                } catch (RuntimeException rollbackEx) {
                    ex.addSuppressed(rollbackEx);
                }
                store.failed(ex);
                return Result.failure(Status.SAVE_FAILED);
            }
            before.forEach((key, old) -> store.audit(player, key, old, request.get(key)));
            before.keySet().forEach(key -> store.afterSave(key, request.get(key)));
        }

        Map<String, Row> rows = new LinkedHashMap<>();
        // Rows cover all definitions, not only the requested keys, and values are read back from
        // the store after any change.
        definitions.forEach((key, definition) -> rows.put(key, new Row(
                store.get(key),
                definition.defaultValue(),
                definition.min(),
                definition.max(),
                definition.restartRequired()
        )));
        // Only keys that actually changed and whose definition requires a restart are listed, in
        // request order.
        return new Result(Status.OK, rows, before.keySet().stream()
                .filter(key -> definitions.get(key).restartRequired())
                .toList());
    }
}
