// Stand-in for Forge 40 (1.18.2) (net.minecraftforge.fml.event.lifecycle.FMLLoadCompleteEvent): only the members the mod uses.
package net.minecraftforge.fml.event.lifecycle;

import java.util.concurrent.Executor;

public class FMLLoadCompleteEvent extends ParallelDispatchEvent {
    public FMLLoadCompleteEvent(Executor syncExecutor) {
        super(syncExecutor);
    }
}
