// Stand-in for Forge 40 (1.18.2) (net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent): only the members the mod uses.
package net.minecraftforge.fml.event.lifecycle;

import java.util.concurrent.Executor;

public class FMLCommonSetupEvent extends ParallelDispatchEvent {
    public FMLCommonSetupEvent(Executor syncExecutor) {
        super(syncExecutor);
    }
}
