// Stand-in for Forge 40 (1.18.2) (net.minecraftforge.fml.event.lifecycle.InterModProcessEvent): only the members the mod uses.
package net.minecraftforge.fml.event.lifecycle;

import java.util.concurrent.Executor;

public class InterModProcessEvent extends ParallelDispatchEvent {
    public InterModProcessEvent(Executor syncExecutor) {
        super(syncExecutor);
    }
}
