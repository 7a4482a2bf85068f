// Stand-in for Forge 40 (1.18.2) (net.minecraftforge.fml.javafmlmod.FMLModContainer): only the members the mod uses.
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.api.BusBuilder;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.forgespi.language.IModInfo;
import org.apache.logging.log4j.LogManager;

public class FMLModContainer extends ModContainer {
    /**
     * Unlike Forge's, this bus has no IModBusEvent marker type, so it takes any event.
     */
    private final IEventBus eventBus = BusBuilder.builder().build();
    private Object modInstance;

    public FMLModContainer(IModInfo info) {
        super(info);
    }

    public IEventBus getEventBus() {
        return eventBus;
    }

    // Constructs the @Mod class (no-argument constructor), as FML's construct step does.
    public void constructMod(Class<?> modClass) throws ReflectiveOperationException {
        modInstance = modClass.getDeclaredConstructor().newInstance();
        LogManager.getLogger().info("Loaded mod instance {} of type {}", getModId(), modClass.getName());
    }
}
