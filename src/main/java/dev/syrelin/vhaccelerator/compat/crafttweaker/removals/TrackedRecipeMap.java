/*
 * Wraps a HashMap and reports each change made through it on the constructing thread to observers
 * as a key plus a flag: true when the key was added or removed, false when only its value
 * reference changed. Single-key mutators compare that key's state before and after delegating,
 * while bulk ones diff a full copy of the map. Key, value and entry views route removals and
 * setValue through the same reporting, and reads go straight to the delegate. Order observers run
 * before each call that may insert a key. A mutation from another thread skips reporting and
 * permanently marks the map ineligible.
 */
package dev.syrelin.vhaccelerator.compat.crafttweaker.removals;

import java.util.AbstractCollection;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Spliterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public final class TrackedRecipeMap<K, V> extends AbstractMap<K, V> {
    private final HashMap<K, V> delegate;
    /**
     * Captured at construction; only calls made on this thread are reported.
     */
    private final Thread owner = Thread.currentThread();
    /**
     * Set by a mutation from any other thread and never cleared, so eligible() stays false from
     * then on.
     */
    private volatile boolean foreignMutation;
    /**
     * Iterated over a copy in changed(), so a listener may unobserve itself during a notification.
     */
    private final List<BiConsumer<K, Boolean>> observers = new ArrayList<>();
    /**
     * Copy-on-write because beforePossibleResize runs these on whatever thread calls the mutator,
     * before any owner check.
     */
    private final List<Runnable> orderObservers = new CopyOnWriteArrayList<>();
    /**
     * Nesting depth of single and bulk operations on the owner thread, nonzero while a
     * caller-supplied function such as a remapper runs.
     */
    private int callbacks;
    /**
     * Count of structural changes, bumped before observers are called so they read the new value.
     */
    private long structure;

    public TrackedRecipeMap(HashMap<K, V> fresh) {
        // The exact-class check rejects subclasses such as LinkedHashMap; the map is wrapped, not
        // copied, so writes made directly to it are not reported.
        if (fresh.getClass() != HashMap.class) {
            throw new IllegalArgumentException("An exact fresh HashMap is required");
        }
        this.delegate = fresh;
    }

    void observe(BiConsumer<K, Boolean> observer) {
        this.observers.add(observer);
    }

    void unobserve(BiConsumer<K, Boolean> observer) {
        this.observers.remove(observer);
    }

    void observeOrder(Runnable observer) {
        this.orderObservers.add(observer);
    }

    void unobserveOrder(Runnable observer) {
        this.orderObservers.remove(observer);
    }

    int observerCount() {
        return this.observers.size() + this.orderObservers.size();
    }

    boolean eligible() {
        return Thread.currentThread() == this.owner && !this.foreignMutation;
    }

    /**
     * callbacks is decremented before reconcile, so observers of an outermost operation see busy()
     * as false.
     */
    boolean busy() {
        return this.callbacks != 0;
    }

    long structure() {
        return this.structure;
    }

    /**
     * These raw views bypass tracking; a removal made through the nativeToken iterator must be
     * reported with nativeIteratorRemoved.
     */
    Set<Map.Entry<K, V>> nativeEntries() {
        return this.delegate.entrySet();
    }

    Iterator<K> nativeToken() {
        return this.delegate.keySet().iterator();
    }

    void nativeIteratorRemoved(K key) {
        this.changed(key, true);
    }

    /**
     * Runs whether or not the call then adds a key, for example put on an existing key.
     */
    private void beforePossibleResize() {
        this.orderObservers.forEach(Runnable::run);
    }

    /**
     * Off the owner thread nothing is reported; the mutation itself has already happened.
     */
    private void changed(K key, boolean structural) {
        if (Thread.currentThread() != this.owner) {
            this.foreignMutation = true;
            return;
        }
        if (structural) this.structure++;
        for (BiConsumer<K, Boolean> observer : List.copyOf(this.observers)) {
            observer.accept(key, structural);
        }
    }

    private record State<V>(boolean present, V value) { }

    /**
     * Presence is read separately because a key mapped to null and an absent key both give get()
     * == null.
     */
    private State<V> state(Object key) {
        return new State<>(this.delegate.containsKey(key), this.delegate.get(key));
    }

    /**
     * Values are compared by reference. Example: absent key then put(k, v) goes (false, null) to
     * (true, v), structural; repeating put(k, v) reports nothing; put(k, w) with a different
     * object reports non-structural.
     */
    private void reconcile(K key, State<V> before) {
        State<V> after = this.state(key);
        if (before.present != after.present || before.value != after.value) {
            this.changed(key, before.present != after.present);
        }
    }

    /**
     * The finally block reconciles even when the operation throws, so any change made before the
     * exception is still reported.
     */
    private <R> R single(K key, Supplier<R> operation) {
        if (Thread.currentThread() != this.owner) {
            this.foreignMutation = true;
            return operation.get();
        }
        State<V> before = this.state(key);
        this.callbacks++;
        try {
            return operation.get();
        } finally {
            this.callbacks--;
            this.reconcile(key, before);
        }
    }

    /**
     * Copies every entry per call. Each old key is then reconciled as previously present, and each
     * key absent from the copy is reported as added; clear() on three keys gives three structural
     * reports.
     */
    private void bulk(Runnable operation) {
        if (Thread.currentThread() != this.owner) {
            this.foreignMutation = true;
            operation.run();
            return;
        }
        Map<K, V> before = new LinkedHashMap<>(this.delegate);
        this.callbacks++;
        try {
            operation.run();
        } finally {
            this.callbacks--;
            for (Map.Entry<K, V> entry : before.entrySet()) {
                this.reconcile(entry.getKey(), new State<>(true, entry.getValue()));
            }
            for (K key : this.delegate.keySet()) {
                if (!before.containsKey(key)) this.changed(key, true);
            }
        }
    }

    @Override public int size() {
        return this.delegate.size();
    }

    @Override public boolean containsKey(Object key) {
        return this.delegate.containsKey(key);
    }

    @Override public boolean containsValue(Object value) {
        return this.delegate.containsValue(value);
    }

    @Override public V get(Object key) {
        return this.delegate.get(key);
    }

    @Override public V getOrDefault(Object key, V fallback) {
        return this.delegate.getOrDefault(key, fallback);
    }

    @Override public V put(K key, V value) {
        this.beforePossibleResize();
        return this.single(key, () -> this.delegate.put(key, value));
    }

    @Override public V remove(Object key) {
        return this.single((K) key, () -> this.delegate.remove(key));
    }

    @Override public boolean remove(Object key, Object value) {
        return this.single((K) key, () -> this.delegate.remove(key, value));
    }

    @Override public V putIfAbsent(K key, V value) {
        this.beforePossibleResize();
        return this.single(key, () -> this.delegate.putIfAbsent(key, value));
    }

    @Override public V replace(K key, V value) {
        return this.single(key, () -> this.delegate.replace(key, value));
    }

    @Override public boolean replace(K key, V oldValue, V newValue) {
        return this.single(key, () -> this.delegate.replace(key, oldValue, newValue));
    }

    @Override public V computeIfAbsent(K key, Function<? super K, ? extends V> function) {
        // The null check precedes the order observers, so a call rejected for a null function
        // never runs them.
        Objects.requireNonNull(function);
        this.beforePossibleResize();
        return this.single(key, () -> this.delegate.computeIfAbsent(key, function));
    }

    @Override public V computeIfPresent(K key, BiFunction<? super K, ? super V, ? extends V> function) {
        return this.single(key, () -> this.delegate.computeIfPresent(key, function));
    }

    @Override public V compute(K key, BiFunction<? super K, ? super V, ? extends V> function) {
        Objects.requireNonNull(function);
        this.beforePossibleResize();
        return this.single(key, () -> this.delegate.compute(key, function));
    }

    @Override public V merge(K key, V value, BiFunction<? super V, ? super V, ? extends V> function) {
        // Same ordering: a null value or function is rejected before any observer runs.
        Objects.requireNonNull(value);
        Objects.requireNonNull(function);
        this.beforePossibleResize();
        return this.single(key, () -> this.delegate.merge(key, value, function));
    }

    @Override public void putAll(Map<? extends K, ? extends V> map) {
        this.beforePossibleResize();
        this.bulk(() -> this.delegate.putAll(map));
    }

    /**
     * replaceAll can only change values, so its bulk diff yields only non-structural reports.
     */
    @Override public void replaceAll(BiFunction<? super K, ? super V, ? extends V> function) {
        this.bulk(() -> this.delegate.replaceAll(function));
    }

    @Override public void forEach(BiConsumer<? super K, ? super V> action) {
        this.delegate.forEach(action);
    }

    @Override public void clear() {
        this.bulk(this.delegate::clear);
    }

    /**
     * Reports the key of the last returned element as structural after the native remove succeeds;
     * a remove() with no prior next() throws from the delegate first, and selected prevents a
     * second report for one element.
     */
    private <E> Iterator<E> iterator(Iterator<E> nativeIterator, Function<E, K> key) {
        return new Iterator<E>() {
            private K current;
            private boolean selected;

            @Override public boolean hasNext() {
                return nativeIterator.hasNext();
            }

            @Override public E next() {
                E result = nativeIterator.next();
                this.current = key.apply(result);
                this.selected = true;
                return result;
            }

            @Override public void remove() {
                nativeIterator.remove();
                if (this.selected) {
                    changed(this.current, true);
                    this.selected = false;
                }
            }
        };
    }

    /**
     * A new view per call; lookups, forEach and spliterator read the delegate, while removals,
     * including those AbstractSet makes through iterator() or remove(), are reported.
     */
    @Override public Set<K> keySet() {
        return new AbstractSet<K>() {
            @Override public int size() {
                return delegate.size();
            }

            @Override public boolean contains(Object key) {
                return delegate.containsKey(key);
            }

            @Override public Iterator<K> iterator() {
                return TrackedRecipeMap.this.iterator(delegate.keySet().iterator(), Function.identity());
            }

            @Override public void forEach(Consumer<? super K> action) {
                delegate.keySet().forEach(action);
            }

            @Override public Spliterator<K> spliterator() {
                return delegate.keySet().spliterator();
            }

            // Presence is checked first because Set.remove must return a boolean and the map's
            // remove returns the old value, which may be null.
            @Override public boolean remove(Object key) {
                boolean present = delegate.containsKey(key);
                if (present) TrackedRecipeMap.this.remove(key);
                return present;
            }

            @Override public void clear() {
                TrackedRecipeMap.this.clear();
            }
        };
    }

    /**
     * Iterating tracked entries means removal through this iterator, and AbstractCollection.remove
     * which uses it, is reported under the entry's key.
     */
    @Override public Collection<V> values() {
        return new AbstractCollection<V>() {
            @Override public int size() {
                return delegate.size();
            }

            @Override public boolean contains(Object value) {
                return delegate.containsValue(value);
            }

            @Override public void clear() {
                TrackedRecipeMap.this.clear();
            }

            @Override public void forEach(Consumer<? super V> action) {
                delegate.values().forEach(action);
            }

            @Override public Spliterator<V> spliterator() {
                return delegate.values().spliterator();
            }

            @Override public Iterator<V> iterator() {
                Iterator<Map.Entry<K, V>> entries = TrackedRecipeMap.this.trackedEntries();
                return new Iterator<V>() {
                    @Override public boolean hasNext() {
                        return entries.hasNext();
                    }

                    @Override public V next() {
                        return entries.next().getValue();
                    }

                    @Override public void remove() {
                        entries.remove();
                    }
                };
            }
        };
    }

    private Iterator<Map.Entry<K, V>> trackedEntries() {
        Iterator<Map.Entry<K, V>> tracked = this.iterator(
                this.delegate.entrySet().iterator(), Map.Entry::getKey
        );
        return new Iterator<Map.Entry<K, V>>() {
            @Override public boolean hasNext() {
                return tracked.hasNext();
            }

            @Override public void remove() {
                tracked.remove();
            }

            @Override public Map.Entry<K, V> next() {
                return wrapEntry(tracked.next());
            }
        };
    }

    /**
     * setValue writes through, then reports non-structural when the map still holds that exact
     * reference for the key, even if it equals the previous value; equals and hashCode defer so
     * wrapped and native entries compare alike.
     */
    private Map.Entry<K, V> wrapEntry(Map.Entry<K, V> entry) {
        return new Map.Entry<K, V>() {
            @Override public K getKey() {
                return entry.getKey();
            }

            @Override public V getValue() {
                return entry.getValue();
            }

            @Override public V setValue(V value) {
                V previous = entry.setValue(value);
                if (delegate.get(entry.getKey()) == value && delegate.containsKey(entry.getKey())) {
                    changed(entry.getKey(), false);
                }
                return previous;
            }

            @Override public boolean equals(Object other) {
                return entry.equals(other);
            }

            @Override public int hashCode() {
                return entry.hashCode();
            }

            @Override public String toString() {
                return entry.toString();
            }
        };
    }

    /**
     * Wraps every entry handed out, including those from split halves, so setValue during
     * streaming is reported.
     */
    private Spliterator<Map.Entry<K, V>> entrySpliterator(Spliterator<Map.Entry<K, V>> nativeSpliterator) {
        return new Spliterator<Map.Entry<K, V>>() {
            @Override public boolean tryAdvance(Consumer<? super Map.Entry<K, V>> action) {
                Objects.requireNonNull(action);
                return nativeSpliterator.tryAdvance(entry -> action.accept(wrapEntry(entry)));
            }

            @Override public void forEachRemaining(Consumer<? super Map.Entry<K, V>> action) {
                Objects.requireNonNull(action);
                nativeSpliterator.forEachRemaining(entry -> action.accept(wrapEntry(entry)));
            }

            @Override public Spliterator<Map.Entry<K, V>> trySplit() {
                Spliterator<Map.Entry<K, V>> split = nativeSpliterator.trySplit();
                return split == null ? null : entrySpliterator(split);
            }

            @Override public long estimateSize() {
                return nativeSpliterator.estimateSize();
            }

            @Override public int characteristics() {
                return nativeSpliterator.characteristics();
            }

            @Override public Comparator<? super Map.Entry<K, V>> getComparator() {
                return nativeSpliterator.getComparator();
            }
        };
    }

    @Override public Set<Map.Entry<K, V>> entrySet() {
        return new AbstractSet<Map.Entry<K, V>>() {
            @Override public int size() {
                return delegate.size();
            }

            @Override public Iterator<Map.Entry<K, V>> iterator() {
                return TrackedRecipeMap.this.trackedEntries();
            }

            @Override public void forEach(Consumer<? super Map.Entry<K, V>> action) {
                Objects.requireNonNull(action);
                delegate.entrySet().forEach(entry -> action.accept(wrapEntry(entry)));
            }

            @Override public Spliterator<Map.Entry<K, V>> spliterator() {
                return entrySpliterator(delegate.entrySet().spliterator());
            }

            @Override public boolean contains(Object entry) {
                return delegate.entrySet().contains(entry);
            }

            // The key behind an arbitrary entry object is not known beforehand, so removal runs
            // under bulk and is found by diffing; the array carries the result out of the lambda.
            @Override public boolean remove(Object entry) {
                boolean[] removed = {false};
                bulk(() -> removed[0] = delegate.entrySet().remove(entry));
                return removed[0];
            }

            @Override public void clear() {
                TrackedRecipeMap.this.clear();
            }
        };
    }
}
