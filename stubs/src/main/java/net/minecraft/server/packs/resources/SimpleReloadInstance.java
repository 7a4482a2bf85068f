// Stand-in for Minecraft 1.18.2 (net.minecraft.server.packs.resources.SimpleReloadInstance): only the members the mod uses.
package net.minecraft.server.packs.resources;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import net.minecraft.util.profiling.ProfilerFiller;

public class SimpleReloadInstance<S> implements ReloadInstance {
    private final CompletableFuture<Void> allPreparations = new CompletableFuture<>();
    private final CompletableFuture<List<S>> allDone;
    final Set<PreparableReloadListener> f_10801_;

    protected SimpleReloadInstance(Executor backgroundExecutor, Executor gameExecutor, ResourceManager manager,
            List<PreparableReloadListener> listeners, StateFactory<S> factory, CompletableFuture<?> alsoWaitedFor) {
        this.f_10801_ = new HashSet<>(listeners);
        if (listeners.isEmpty()) this.allPreparations.complete(null);
        List<CompletableFuture<S>> futures = new ArrayList<>();
        CompletableFuture<?> previous = alsoWaitedFor;
        for (PreparableReloadListener listener : listeners) {
            CompletableFuture<?> waitFor = previous;
            PreparableReloadListener.PreparationBarrier barrier = new PreparableReloadListener.PreparationBarrier() {
                @Override
                public <T> CompletableFuture<T> m_6769_(T prepared) {
                    SimpleReloadInstance.this.f_10801_.remove(listener);
                    if (SimpleReloadInstance.this.f_10801_.isEmpty()) SimpleReloadInstance.this.allPreparations.complete(null);
                    return SimpleReloadInstance.this.allPreparations.thenCombine(waitFor, (done, ignored) -> prepared);
                }
            };
            CompletableFuture<S> future = factory.create(barrier, manager, listener, backgroundExecutor, gameExecutor);
            futures.add(future);
            previous = future;
        }
        this.allDone = CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new))
                .thenApply(ignored -> futures.stream().map(CompletableFuture::join).toList());
    }

    /**
     * The profiled flag is ignored here; Minecraft returns a profiled instance that times each
     * listener when it is true.
     */
    public static ReloadInstance create(ResourceManager manager, List<PreparableReloadListener> listeners, Executor backgroundExecutor,
            Executor gameExecutor, CompletableFuture<?> alsoWaitedFor, boolean profiled) {
        return new SimpleReloadInstance<Void>(backgroundExecutor, gameExecutor, manager, listeners,
                (barrier, resources, listener, background, game) -> listener.m_5540_(barrier, resources, ProfilerFiller.EMPTY,
                        ProfilerFiller.EMPTY, background, game), alsoWaitedFor);
    }

    @Override
    public CompletableFuture<?> done() {
        return this.allDone;
    }

    protected interface StateFactory<S> {
        CompletableFuture<S> create(PreparableReloadListener.PreparationBarrier barrier, ResourceManager manager,
                PreparableReloadListener listener, Executor backgroundExecutor, Executor gameExecutor);
    }
}
