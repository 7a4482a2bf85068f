// Stand-in for Forge 40 (1.18.2) (net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent): only the members the mod uses.
package net.minecraftforge.fml.event.lifecycle;

import java.util.concurrent.Executor;

public class FMLClientSetupEvent extends ParallelDispatchEvent {
    public FMLClientSetupEvent(Executor syncExecutor) {
        super(syncExecutor);
    }
}
