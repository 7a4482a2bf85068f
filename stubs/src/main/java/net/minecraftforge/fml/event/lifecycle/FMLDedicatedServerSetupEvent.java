// Stand-in for Forge 40 (1.18.2) (net.minecraftforge.fml.event.lifecycle.FMLDedicatedServerSetupEvent): only the members the mod uses.
package net.minecraftforge.fml.event.lifecycle;

import java.util.concurrent.Executor;

public class FMLDedicatedServerSetupEvent extends ParallelDispatchEvent {
    public FMLDedicatedServerSetupEvent(Executor syncExecutor) {
        super(syncExecutor);
    }
}
