/*
 * Wraps a server reload's listeners so that each one's prepare step, barrier wait, apply step and
 * executor queue and task time are recorded as spans under one root span per reload generation,
 * but only while detailed launch timing is active. wrapUnchecked builds one Observed per timed
 * listener, and all of them share a countdown of unfinished listeners and a flag that lets the
 * first one record the pack list. Each Observed hands its delegate a substitute barrier and
 * executors that open and close spans around the real work. Its finish step closes any spans still
 * open, updates the stall reporter, and closes the root once the countdown hits zero.
 */
package dev.syrelin.vhaccelerator.startup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;

/** Optional server-reload observation; all behaviour is inert unless enabled. */
public final class ServerReloadObservation {
    /**
     * Gives each observed reload its own number, starting at 1, which keys its spans, its stall
     * tracking and its "reload.<n>.pack_precedence" observation.
     */
    private static final AtomicLong GENERATIONS = new AtomicLong();

    private ServerReloadObservation() {
    }

    public static List<PreparableReloadListener> wrap(List<PreparableReloadListener> originals,
            List<PreparableReloadListener> timed) {
        return StartupDiagnostics.get("reload.observe.wrap", () -> wrapUnchecked(originals, timed), timed);
    }

    private static List<PreparableReloadListener> wrapUnchecked(List<PreparableReloadListener> originals,
            List<PreparableReloadListener> timed) {
        // With no listeners, nothing would ever count the shared countdown down to zero, so the
        // root span would never close; returning timed untouched avoids opening it at all.
        if (!ServerLaunchTimer.detailedActive() || originals.isEmpty()) {
            return timed;
        }
        long generation = GENERATIONS.incrementAndGet();
        ServerLaunchTimer.checkpoint("reload_start", "hook:ReloadableServerResources listener creation");
        ServerStartupReport.Span root = ServerLaunchTimer.beginSpan("reload.listeners", null, generation, null);
        StalledReloadReporter.shared().reloadStarted(generation);
        // The countdown is sized from originals while the loop walks timed and indexes originals
        // by the same i, so both lists must have the same length and order.
        AtomicInteger remaining = new AtomicInteger(originals.size());
        AtomicBoolean packsObserved = new AtomicBoolean();
        List<PreparableReloadListener> result = new ArrayList<>(timed.size());
        for (int i = 0; i < timed.size(); i++) {
            String owner = ReloadListenerTimer.listenerName(originals.get(i));
            result.add(new Observed(timed.get(i), owner, generation, root, remaining, packsObserved,
                    originals.get(i).getClass().getName()));
        }
        return result;
    }

    private record Observed(PreparableReloadListener delegate, String owner, long generation,
            ServerStartupReport.Span root, AtomicInteger remaining, AtomicBoolean packsObserved,
            String listenerClass) implements PreparableReloadListener {
        @Override
        public CompletableFuture<Void> m_5540_(PreparableReloadListener.PreparationBarrier barrier,
                ResourceManager resources, ProfilerFiller prepareProfiler, ProfilerFiller applyProfiler,
                Executor background, Executor game) {
            String rootId = root == null ? null : root.id();
            // compareAndSet lets only the first listener to start record the pack list, even when
            // several start at once.
            if (root != null && packsObserved.compareAndSet(false, true)) {
                StartupDiagnostics.run("reload.observe.packs", () -> {
                    // One pack beyond the 512 kept is read so truncation can be detected: with 600
                    // packs, 513 are read, 512 are reported and truncated is true.
                    List<Map<String, String>> packs = resources.m_7536_().limit(513).map(pack -> Map.of(
                            "name", pack.m_8017_(),
                            "implementation", pack.getClass().getName(),
                            "mutability", "unclassified; no archive immutability assumption")).toList();
                    ServerLaunchTimer.observation("reload." + generation + ".pack_precedence", Map.of(
                            "source", "ResourceManager.listPacks iteration order; not a filesystem scan",
                            "packs", packs.subList(0, Math.min(512, packs.size())),
                            "truncated", packs.size() > 512,
                            "fileCounts", "unavailable", "bytesRead", "unavailable",
                            "parseDuration", "not separable from listener task work",
                            "allocation", "external JFR required"));
                });
            }
            // The returned key ties this listener's later prepareFinished and listenerFinished
            // calls to this prepare start.
            String stallKey = StalledReloadReporter.shared().prepareStarted(
                    owner, listenerClass, generation);
            ServerStartupReport.Span listener = ServerLaunchTimer.beginSpan(
                    "reload.listener:" + owner, rootId, generation, owner);
            // beginSpan can return null, so child spans fall back to the root id, which may itself
            // be null.
            String parent = listener == null ? rootId : listener.id();
            ServerStartupReport.Span preparing = ServerLaunchTimer.beginSpan("reload.prepare", parent, generation, owner);
            // Spans are ended from whatever thread reaches the barrier or completes the future;
            // getAndSet(null) ensures each one is ended at most once, whether by the barrier or by
            // finish.
            AtomicReference<ServerStartupReport.Span> prepare = new AtomicReference<>(preparing);
            AtomicReference<ServerStartupReport.Span> wait = new AtomicReference<>();
            AtomicReference<ServerStartupReport.Span> apply = new AtomicReference<>();
            PreparableReloadListener.PreparationBarrier observedBarrier = new PreparableReloadListener.PreparationBarrier() {
                @Override
                public <T> CompletableFuture<T> m_6769_(T prepared) {
                    // The delegate passing its prepared value to the barrier marks the end of
                    // preparation, so the wait span starts here and runs until the real barrier
                    // completes.
                    ServerLaunchTimer.endSpan(prepare.getAndSet(null), null);
                    StalledReloadReporter.shared().prepareFinished(stallKey);
                    wait.set(ServerLaunchTimer.beginSpan("reload.barrier_wait", parent, generation, owner));
                    return barrier.m_6769_(prepared).whenComplete((value, failure) -> {
                        ServerLaunchTimer.endSpan(wait.getAndSet(null), failure);
                        // The apply span opens only after a successful wait; after a failure,
                        // finish has no apply span to close.
                        if (failure == null) {
                            apply.set(ServerLaunchTimer.beginSpan("reload.apply", parent, generation, owner));
                        }
                    });
                }
            };
            CompletableFuture<Void> future;
            // A synchronous throw from the delegate still runs finish, so the countdown and spans
            // settle before the failure propagates.
            try {
                future = delegate.m_5540_(observedBarrier, resources, prepareProfiler, applyProfiler,
                        observeExecutor(background, "reload.prepare", parent, generation, owner),
                        observeExecutor(game, "reload.apply", parent, generation, owner));
            } catch (RuntimeException | Error failure) {
                finish(listener, prepare, wait, apply, stallKey, failure);
                throw failure;
            }
            // whenComplete returns a future with the delegate's own result or failure, so callers
            // see the same outcome.
            return future.whenComplete((unused, failure) ->
                    finish(listener, prepare, wait, apply, stallKey, failure));
        }

        private void finish(ServerStartupReport.Span listener, AtomicReference<ServerStartupReport.Span> prepare,
                AtomicReference<ServerStartupReport.Span> wait, AtomicReference<ServerStartupReport.Span> apply,
                String stallKey, Throwable failure) {
            StalledReloadReporter.shared().listenerFinished(stallKey);
            ServerLaunchTimer.endSpan(prepare.getAndSet(null), failure);
            ServerLaunchTimer.endSpan(wait.getAndSet(null), failure);
            ServerLaunchTimer.endSpan(apply.getAndSet(null), failure);
            ServerLaunchTimer.endSpan(listener, failure);
            // A failed listener reports the reload finished at once instead of waiting for the
            // rest, and the last listener to finish reports it as well.
            boolean last = remaining.decrementAndGet() == 0;
            if (failure != null || last) {
                StalledReloadReporter.shared().reloadFinished();
            }
            // Only the listener that brings the countdown to zero closes the root span and records
            // the completion checkpoint.
            if (last) {
                ServerLaunchTimer.endSpan(root, failure);
                ServerLaunchTimer.checkpoint("reload_complete", "proxy:all observed reload listeners completed");
            }
        }

        @Override
        public String m_7812_() {
            // Reports the wrapped listener's name.
            return delegate.m_7812_();
        }
    }

    /**
     * Each command submitted through the wrapper gets a queue_wait span from submission until the
     * executor runs it, then a task span covering the run itself.
     */
    private static Executor observeExecutor(Executor executor, String stage, String parent, long generation,
            String owner) {
        return command -> {
            ServerStartupReport.Span queued = ServerLaunchTimer.beginSpan(stage + ".queue_wait",
                    parent, generation, owner);
            try {
                executor.execute(() -> {
                    ServerLaunchTimer.endSpan(queued, null);
                    ServerStartupReport.Span task = ServerLaunchTimer.beginSpan(stage + ".task",
                            parent, generation, owner);
                    // enterTaskContext sets this task as the parent for operations recorded on the
                    // running thread, and the finally block restores the previous context so a
                    // pooled thread does not keep it after the task.
                    ServerLaunchTimer.OperationParent previousContext =
                            ServerLaunchTimer.enterTaskContext(task == null ? parent : task.id(), generation);
                    Throwable failed = null;
                    try {
                        command.run();
                    } catch (RuntimeException | Error taskFailure) {
                        failed = taskFailure;
                        throw taskFailure;
                    } finally {
                        ServerLaunchTimer.restoreTaskContext(previousContext);
                        ServerLaunchTimer.endSpan(task, failed);
                    }
                });
            } catch (RuntimeException | Error failure) {
                ServerLaunchTimer.endSpan(queued, failure);
                throw failure;
            }
        };
    }
}
