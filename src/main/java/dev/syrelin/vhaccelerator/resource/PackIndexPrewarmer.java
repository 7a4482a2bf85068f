package dev.syrelin.vhaccelerator.resource;

import dev.syrelin.vhaccelerator.backport.modernfix.resource.ImmutablePathPackIndex;
import dev.syrelin.vhaccelerator.concurrent.SharedWorkers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

/**
 * Builds the indexes of registered packs ahead of time on a lazily created daemon pool.
 *
 * <p>The number of lanes is read from {@code vhaccelerator.packIndexLanes} (default {@link #DEFAULT_LANES}), capped by
 * the shared compute budget.
 */
public final class PackIndexPrewarmer {
    /**
     * The registration count above which dead references are purged from the queue.
     */
    private static final int PURGE_THRESHOLD = 4096;
    private static final ConcurrentLinkedQueue<WeakReference<Source>> PENDING = new ConcurrentLinkedQueue<>();
    private static final int DEFAULT_LANES = 8;
    private static final AtomicInteger REGISTERED = new AtomicInteger();
    private static ThreadPoolExecutor pool;

    private PackIndexPrewarmer() {
    }

    /**
     * Queue a pack for prewarming; only a weak reference is kept.
     */
    public static void register(Source pack) {
        // The weak reference keeps the queue from holding packs alive. Collected packs are dropped
        // when the queue is drained or purged.
        PENDING.add(new WeakReference<>(pack));
        // The counter only approximates the queue depth, so the O(n) purge runs only after more
        // than 4096 registrations. After a purge it restarts from the live depth, so a queue
        // holding over 4096 live packs purges on every registration.
        if (REGISTERED.incrementAndGet() > PURGE_THRESHOLD) {
            PENDING.removeIf(ref -> ref.get() == null);
            // Continue counting from the live queue depth.
            REGISTERED.set(PENDING.size());
        }
    }

    /**
     * Start the registered packs' index builds on the daemon pool, with {@code current} skipped. When there are no
     * lanes or the compute budget is below two, the queue is dropped instead.
     */
    public static void kick(@Nullable Source current) {
        if (PENDING.isEmpty()) {
            return;
        }
        int lanes = lanes();
        // With no lanes, or a budget below two, nothing is built. The queue is cleared so
        // references do not pile up.
        if (lanes < 1 || SharedWorkers.budget().compute() < 2) {
            PENDING.clear();
            return;
        }
        List<Source> packs = drain(PENDING, current);
        REGISTERED.set(0);
        if (packs.isEmpty()) {
            return;
        }
        // All lanes poll one shared queue, so each pack is prewarmed by exactly one lane.
        ConcurrentLinkedQueue<Source> work = new ConcurrentLinkedQueue<>(packs);
        Runnable lane = () -> {
            Source next;
            while ((next = work.poll()) != null) {
                prewarm(next);
            }
        };
        Executor executor = executor(lanes);
        // No more lanes are submitted than there are packs. An extra lane would find the queue
        // empty and exit at once.
        for (int submitted = Math.min(lanes, packs.size()), i = 0; i < submitted; i++) {
            executor.execute(lane);
        }
    }

    private static synchronized Executor executor(int lanes) {
        // The pool is sized by the lane count of the first call and reused after that, even if
        // lanes() later changes. Idle core threads end after 10 s.
        if (pool == null) {
            // The pool's threads use this class's loader rather than whichever thread happened to start them.
            final ClassLoader loader = PackIndexPrewarmer.class.getClassLoader();
            var number = new AtomicInteger();
            var created = new ThreadPoolExecutor(lanes, lanes, 10L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
                    task -> {
                        Thread thread = new Thread(task, "VH Accelerator pack index-" + number.incrementAndGet());
                        // Daemon threads never keep the JVM running.
                        thread.setDaemon(true);
                        thread.setContextClassLoader(loader);
                        return thread;
                    });
            created.allowCoreThreadTimeOut(true);
            pool = created;
        }
        return pool;
    }

    static int lanes() {
        int configured = Integer.getInteger("vhaccelerator.packIndexLanes", DEFAULT_LANES);
        // A negative setting becomes 0, which makes kick drop the queue.
        return Math.max(0, Math.min(configured, SharedWorkers.budget().compute()));
    }

    /**
     * Empty the queue, returning every pack still alive except {@code current} (compared by identity).
     */
    static List<Source> drain(ConcurrentLinkedQueue<WeakReference<Source>> queue, @Nullable Source current) {
        List<Source> packs = new ArrayList<>();
        WeakReference<Source> ref;
        while ((ref = queue.poll()) != null) {
            Source pack = ref.get();
            if (pack != null && pack != current) {
                packs.add(pack);
            }
        }
        return packs;
    }

    static void prewarm(Source pack) {
        // A failing pack is ignored so that its lane goes on to the next pack.
        try {
            var index = pack.vhaccelerator$prewarmIndex();
            if (index != null) {
                index.prewarm();
            }
        } catch (Throwable skipped) {
            // Prewarming is best effort; failures are ignored.
        }
    }

    /** The current queue depth. */
    static int pendingForTesting() {
        return PENDING.size();
    }

    /** A pack whose index can be prewarmed. */
    public interface Source {
        /**
         * The pack's index to prewarm, or {@code null} if there is none.
         */
        @Nullable
        ImmutablePathPackIndex vhaccelerator$prewarmIndex();
    }
}
