/*
 * Swaps the private HashMap behind a Guava JdkBackedImmutableMap keyed by BlockPos for a compact
 * open-addressing index over the map's own entry list. If any check fails, the map is left
 * untouched. install reads the delegateMap and entries fields reflectively and validates their
 * shape and contents. It then builds a Lookup, compares it with the original map entry by entry,
 * and publish swaps it in under the map's monitor. installDeferred runs that path directly for
 * small maps and hands larger ones to DeferredCompaction's low-priority background worker, whose
 * stopping flag install also reads so a shutdown can cut a long scan short.
 */
package dev.syrelin.vhaccelerator.compat.buildinggadgets;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.mojang.logging.LogUtils;

import it.unimi.dsi.fastutil.HashCommon;

import java.lang.invoke.VarHandle;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;

import org.slf4j.Logger;

/** Fail-closed replacement for Guava's immutable BlockPos template lookup. */
public final class CompactTemplateLookup {
  /**
   * Exact runtime class name required; subclasses and other ImmutableMap implementations are
   * rejected, not inspected.
   */
  private static final String JDK_BACKED = "com.google.common.collect.JdkBackedImmutableMap";
  private static final Logger LOGGER = LogUtils.getLogger();
  /**
   * Shared by every failure path, so only the first failure reason is ever logged.
   */
  private static final AtomicBoolean WARNED = new AtomicBoolean();

  /**
   * Maps with at most this many entries are compacted on the calling thread; larger ones, for
   * example 3000 entries, are queued for the worker.
   */
  static final int SYNCHRONOUS_LIMIT = 2048;

  private CompactTemplateLookup() {}

  /**
   * Uses trySetAccessible as the access check, so a field the module system will not open makes
   * install warn and return false instead of throwing.
   */
  @SuppressWarnings("unchecked")
  public static boolean install(ImmutableMap<BlockPos, ?> map) {
    return install(map, AccessibleObject::trySetAccessible);
  }

  /**
   * Returns true for a small map only if it was installed, but for a large map true means queued;
   * onInstalled then runs later on the worker thread, and only on success.
   */
  @SuppressWarnings("unchecked")
  public static boolean installDeferred(ImmutableMap<BlockPos, ?> map, Runnable onInstalled) {
    if (map == null
        || map.isEmpty()
        || !map.getClass().getName().equals(JDK_BACKED)) return false;
    if (map.size() <= SYNCHRONOUS_LIMIT) {
      final var installed = install(map);
      if (installed && onInstalled != null) onInstalled.run();
      return installed;
    }
    return DeferredCompaction.enqueue(map, onInstalled);
  }

  public static void shutdownDeferred() {
    DeferredCompaction.shutdown();
  }

  /**
   * Takes the access predicate as a parameter so callers can decide how the private fields are
   * opened.
   */
  static boolean install(
      ImmutableMap<BlockPos, ?> map, Predicate<Field> access) {
    if (map == null
        || map.isEmpty()
        || !map.getClass().getName().equals(JDK_BACKED)) return false;
    try {
      Field delegate = map.getClass().getDeclaredField("delegateMap");
      Field entries = map.getClass().getDeclaredField("entries");
      // Both fields must have exactly the declared types and be private, final, transient and
      // non-static.
      if (delegate.getType() != Map.class
          || entries.getType() != ImmutableList.class
          || !privateFinalTransient(delegate)
          || !privateFinalTransient(entries)) return false;
      if (!access.test(delegate) || !access.test(entries)) {
        warnOnce("private Guava lookup fields are inaccessible");
        return false;
      }
      Object original = delegate.get(map);
      // An existing Lookup means this map was already compacted, so a repeat call does nothing.
      if (original instanceof Lookup) return false;
      // Only an exact HashMap is accepted, because verification below compares against its get
      // results.
      if (original == null || original.getClass() != HashMap.class) return false;
      @SuppressWarnings("unchecked")
      ImmutableList<Map.Entry<BlockPos, Object>> entryList =
          (ImmutableList<Map.Entry<BlockPos, Object>>) entries.get(map);
      // The entry list, the map and the delegate must all report the same size.
      if (entryList == null
          || entryList.size() != map.size()
          || ((Map<?, ?>) original).size() != entryList.size()) return false;
      // Every key must be exactly BlockPos and every value non-null, since Lookup.get uses null to
      // mean absent.
      for (Map.Entry<?, ?> entry : entryList) {
        if (entry == null
            || entry.getKey() == null
            || entry.getKey().getClass() != BlockPos.class
            || entry.getValue() == null) return false;
        // Lets shutdown abort this scan when running on the interrupted worker; on another thread
        // the loop only returns if both conditions hold.
        if (Thread.currentThread().isInterrupted() && DeferredCompaction.stopping()) return false;
      }
      // The constructor throws IllegalArgumentException on repeated coordinates, which the
      // RuntimeException handler turns into a warning and false.
      Lookup<Object> replacement = new Lookup<>(entryList);
      Map<?, ?> source = (Map<?, ?>) original;
      int verified = 0;
      for (var entry : entryList) {
        // Values are compared by identity, so each key must map to the very same object in both
        // maps.
        if (source.get(entry.getKey()) != entry.getValue()
            || replacement.get(entry.getKey()) != entry.getValue()) {
          warnOnce("verification mismatch");
          return false;
        }
        // Checks for shutdown once every 65536 entries: at 65536, 131072 and so on.
        if ((++verified & 0xffff) == 0
            && Thread.currentThread().isInterrupted()
            && DeferredCompaction.stopping()) return false;
      }
      // Lookup.get returns null for null, so a source holding a null key fails here.
      if (replacement.get(null) != source.get(null)) return false;
      // Starting from BlockPos.f_121853_, the first argument of a new BlockPos is raised by one
      // until source lacks it; both maps must then miss that key.
      BlockPos absent = BlockPos.f_121853_;
      while (source.containsKey(absent)) absent = new BlockPos(absent.m_123341_() + 1, 0, 0);
      if (replacement.get(absent) != null || source.get(absent) != null) return false;
      return publish(map, delegate, original, replacement);
    } catch (ReflectiveOperationException | SecurityException failure) {
      warnOnce(failure.getClass().getSimpleName());
      return false;
    } catch (RuntimeException | LinkageError unsupported) {
      warnOnce(unsupported.getClass().getSimpleName());
      return false;
    }
  }

  /**
   * Replaces the delegate only if it still holds the expected value.
   * If the written replacement does not read back, the expected value is restored.
   */
  private static boolean publish(
      ImmutableMap<BlockPos, ?> map,
      Field delegate,
      Object expected,
      Lookup<Object> replacement)
      throws ReflectiveOperationException {
    // Locking on the map makes the compare and the set one step against other publish calls on the
    // same map.
    synchronized (map) {
      if (delegate.get(map) != expected) return false;
      // The release fence orders the Lookup's construction before the write; the full fence orders
      // the write before the read-back.
      VarHandle.releaseFence();
      delegate.set(map, replacement);
      VarHandle.fullFence();
      // A final field set may not read back; the expected delegate is then written back and
      // install reports false.
      if (delegate.get(map) != replacement) {
        delegate.set(map, expected);
        return false;
      }
      return true;
    }
  }

  /**
   * Read-only map over the Guava entry list, with an int table of entry indexes in place of hash
   * nodes.
   */
  private static final class Lookup<V> extends AbstractMap<BlockPos, V> {
    private final ImmutableList<Map.Entry<BlockPos, V>> entries;
    /**
     * Stores entry index plus one, so zero marks an empty slot; entry 0 is stored as 1.
     */
    private final int[] slots;
    private final Set<Map.Entry<BlockPos, V>> entrySet;
    /**
     * Lazily built map for keys of other classes; held softly so the collector may drop it and it
     * is rebuilt later.
     */
    private volatile SoftReference<HashMap<BlockPos, V>> fallbackReference;

    Lookup(ImmutableList<Map.Entry<BlockPos, V>> source) {
      entries = source;
      // Power-of-two table sized for load 0.75; for 3000 entries, 3000 / 0.75 = 4000 rounds up to
      // 4096.
      slots = new int[HashCommon.arraySize(source.size(), 0.75F)];
      for (int index = 0; index < source.size(); index++) {
        BlockPos pos = source.get(index).getKey();
        int slot = slot(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
        // Linear probing, wrapping with a mask since the length is a power of two.
        while (slots[slot] != 0) {
          BlockPos stored = source.get(slots[slot] - 1).getKey();
          if (sameCoordinates(pos, stored)) throw new IllegalArgumentException("Repeated coordinates");
          slot = (slot + 1) & (slots.length - 1);
        }
        slots[slot] = index + 1;
      }
      // Iterates the entry list in its own order; the wrapper blocks mutation through the set.
      entrySet = Collections.unmodifiableSet(new AbstractSet<>() {
        @Override public int size() { return entries.size(); }
        @Override public Iterator<Map.Entry<BlockPos, V>> iterator() { return entries.iterator(); }
      });
    }

    /**
     * Packs the first and third values into one long and mixes the second separately, rotated by
     * 21 bits, before a final mix masked to the table size.
     */
    private int slot(int x, int y, int z) {
      long packed = ((long) x << 32) ^ Integer.toUnsignedLong(z);
      long hash = HashCommon.mix(packed) ^ Long.rotateLeft(HashCommon.mix((long) y), 21);
      return (int) HashCommon.mix(hash) & (slots.length - 1);
    }

    private static boolean sameCoordinates(Vec3i left, Vec3i right) {
      return left.m_123341_() == right.m_123341_()
          && left.m_123342_() == right.m_123342_()
          && left.m_123343_() == right.m_123343_();
    }

    @Override
    @SuppressWarnings("unchecked")
    public V get(Object key) {
      // Returning null here matches the null check made against the source during install.
      if (key == null) return null;
      Class<?> type = key.getClass();
      // Only these three exact classes use the slot table; any other key goes to the fallback
      // HashMap.
      if (type != BlockPos.class && type != Vec3i.class && type != BlockPos.MutableBlockPos.class)
        return fallback().get(key);
      Vec3i candidate = (Vec3i) key;
      int candidateHash = candidate.hashCode();
      int slot = slot(candidate.m_123341_(), candidate.m_123342_(), candidate.m_123343_());
      while (slots[slot] != 0) {
        Map.Entry<BlockPos, V> entry = entries.get(slots[slot] - 1);
        if (sameCoordinates(candidate, entry.getKey())) {
          BlockPos stored = entry.getKey();
          // A coordinate match alone is not enough: a different instance must also equal the
          // stored key by hashCode and equals, as a HashMap lookup would require.
          if (candidate != stored && (candidateHash != stored.hashCode() || !candidate.equals(stored))) return null;
          return entry.getValue();
        }
        slot = (slot + 1) & (slots.length - 1);
      }
      return null;
    }

    private HashMap<BlockPos, V> fallback() {
      SoftReference<HashMap<BlockPos, V>> existing = fallbackReference;
      HashMap<BlockPos, V> map = existing == null ? null : existing.get();
      if (map != null) return map;
      // Double-checked under this Lookup's lock so concurrent misses build at most one map until
      // it is cleared.
      synchronized (this) {
        existing = fallbackReference;
        map = existing == null ? null : existing.get();
        if (map == null) {
          map = Maps.newHashMapWithExpectedSize(entries.size());
          // putIfAbsent keeps the first entry if two keys are equal.
          for (var entry : entries) map.putIfAbsent(entry.getKey(), entry.getValue());
          fallbackReference = new SoftReference<>(map);
        }
      }
      return map;
    }

    @Override public int size() { return entries.size(); }
    @Override public Set<Map.Entry<BlockPos, V>> entrySet() { return entrySet; }
    /**
     * Views built by AbstractMap from entrySet, wrapped so removal through them fails.
     */
    @Override public Set<BlockPos> keySet() { return Collections.unmodifiableSet(super.keySet()); }
    @Override public Collection<V> values() { return Collections.unmodifiableCollection(super.values()); }
    /**
     * All mutators throw, keeping the swapped-in delegate as immutable as the map it sits in.
     */
    @Override public V put(BlockPos key, V value) { throw immutable(); }
    @Override public V remove(Object key) { throw immutable(); }
    @Override public void putAll(Map<? extends BlockPos, ? extends V> values) { throw immutable(); }
    @Override public void clear() { throw immutable(); }
    @Override public V putIfAbsent(BlockPos key, V value) { throw immutable(); }
    @Override public boolean remove(Object key, Object value) { throw immutable(); }
    @Override public boolean replace(BlockPos key, V old, V value) { throw immutable(); }
    @Override public V replace(BlockPos key, V value) { throw immutable(); }
    @Override public void replaceAll(BiFunction<? super BlockPos, ? super V, ? extends V> function) { throw immutable(); }
    @Override public V computeIfAbsent(BlockPos key, Function<? super BlockPos, ? extends V> function) { throw immutable(); }
    @Override public V computeIfPresent(BlockPos key, BiFunction<? super BlockPos, ? super V, ? extends V> function) { throw immutable(); }
    @Override public V compute(BlockPos key, BiFunction<? super BlockPos, ? super V, ? extends V> function) { throw immutable(); }
    @Override public V merge(BlockPos key, V value, BiFunction<? super V, ? super V, ? extends V> function) { throw immutable(); }
    private UnsupportedOperationException immutable() { return new UnsupportedOperationException("immutable lookup"); }
  }

  static final class DeferredCompaction {
    /**
     * The map is held weakly, so a queued map that becomes unreachable can be collected and its
     * task skipped.
     */
    private record Task(WeakReference<Object> subject, Predicate<Object> action, Runnable onInstalled) {}
    private static final LinkedBlockingQueue<Task> QUEUE = new LinkedBlockingQueue<>();
    private static Thread worker;
    /**
     * Volatile so install, running on the worker, sees shutdown without taking the class lock.
     */
    private static volatile boolean stopping;

    static boolean stopping() { return stopping; }

    @SuppressWarnings("unchecked")
    static boolean enqueue(ImmutableMap<BlockPos, ?> map, Runnable onInstalled) {
      return enqueue(map, value -> install((ImmutableMap<BlockPos, ?>) value), onInstalled);
    }

    /**
     * Starts a new daemon worker at minimum priority when none exists or the previous one has
     * died; refuses work once stopping is set.
     */
    static synchronized boolean enqueue(Object subject, Predicate<Object> action, Runnable onInstalled) {
      if (stopping) return false;
      QUEUE.add(new Task(new WeakReference<>(subject), action, onInstalled));
      if (worker == null || !worker.isAlive()) {
        worker = new Thread(DeferredCompaction::run, "VHA BuildingGadgets template compaction");
        worker.setDaemon(true);
        worker.setPriority(Thread.MIN_PRIORITY);
        worker.start();
      }
      return true;
    }

    /**
     * take blocks until a task arrives; the interrupt from shutdown ends the wait by throwing
     * InterruptedException.
     */
    private static void run() {
      try {
        while (!stopping) {
          Task task = QUEUE.take();
          // Rechecked after take so a task dequeued during shutdown is not run.
          if (stopping) return;
          Object subject = task.subject.get();
          if (subject == null) continue;
          try {
            // onInstalled runs on this worker thread; its failures, like the action's, are logged
            // once and the loop continues.
            if (task.action.test(subject) && task.onInstalled != null) task.onInstalled.run();
          } catch (RuntimeException | LinkageError failure) {
            warnOnce(failure.getClass().getSimpleName());
          }
        }
      } catch (InterruptedException interrupted) {
        Thread.currentThread().interrupt();
      }
    }

    /**
     * Clears pending tasks and interrupts the worker; nulling the field lets a later enqueue after
     * reset start a fresh thread.
     */
    static synchronized void shutdown() {
      stopping = true;
      QUEUE.clear();
      if (worker != null) worker.interrupt();
      worker = null;
    }

    /**
     * Does not start a worker; the next enqueue does.
     */
    static synchronized void reset() {
      QUEUE.clear();
      stopping = false;
    }

    static int pending() { return QUEUE.size(); }
  }

  private static boolean privateFinalTransient(Field field) {
    int modifiers = field.getModifiers();
    return Modifier.isPrivate(modifiers)
        && Modifier.isFinal(modifiers)
        && Modifier.isTransient(modifiers)
        && !Modifier.isStatic(modifiers);
  }

  /**
   * compareAndSet ensures exactly one warning across all threads for the life of the class.
   */
  private static void warnOnce(String reason) {
    if (WARNED.compareAndSet(false, true))
      LOGGER.warn(
          "Building Gadgets compact lookup unavailable; retaining original map ({})", reason);
  }
}
