// Stand-in for Selene (net.mehvahdjukaar.selene.resourcepack.DynamicResourcePack): only the members the mod uses.
package net.mehvahdjukaar.selene.resourcepack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.event.AddPackFindersEvent;
import net.minecraftforge.eventbus.api.IEventBus;

public class DynamicResourcePack {
    protected final Map<ResourceLocation, byte[]> resources = new HashMap<>();
    protected final Map<String, byte[]> rootResources = new HashMap<>();
    protected boolean offered;

    public void registerPack(IEventBus bus) {
        bus.addListener((AddPackFindersEvent event) -> register(event));
    }

    public void register(AddPackFindersEvent event) {
        offered = true;
    }

    public void addBytes(ResourceLocation path, byte[] bytes) {
        resources.put(path, bytes);
    }

    public void addRootResource(String name, byte[] bytes) {
        rootResources.put(name, bytes);
    }
}
