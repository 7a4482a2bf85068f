// Stand-in for Forge 40 (1.18.2) (net.minecraftforge.fml.event.lifecycle.InterModEnqueueEvent): only the members the mod uses.
package net.minecraftforge.fml.event.lifecycle;

import java.util.concurrent.Executor;

public class InterModEnqueueEvent extends ParallelDispatchEvent {
    public InterModEnqueueEvent(Executor syncExecutor) {
        super(syncExecutor);
    }
}
