// Stand-in for Forge 40 (1.18.2) (net.minecraftforge.fml.event.lifecycle.ParallelDispatchEvent): only the members the mod uses.
package net.minecraftforge.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraftforge.eventbus.api.Event;

public class ParallelDispatchEvent extends Event {
    private final Executor syncExecutor;

    public ParallelDispatchEvent(Executor syncExecutor) {
        this.syncExecutor = syncExecutor;
    }

    // Work that must run on the loading thread once every mod has seen the event.
    public CompletableFuture<Void> enqueueWork(Runnable work) {
        // Unlike Forge, the work is not recorded against the calling mod's container.
        return CompletableFuture.runAsync(work, syncExecutor);
    }
}
