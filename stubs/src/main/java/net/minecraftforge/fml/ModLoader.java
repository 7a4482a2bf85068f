// Stand-in for Forge 40 (1.18.2) (net.minecraftforge.fml.ModLoader): only the members the mod uses.
package net.minecraftforge.fml;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.function.Function;

import host.Host;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLDedicatedServerSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.minecraftforge.fml.event.lifecycle.InterModEnqueueEvent;
import net.minecraftforge.fml.event.lifecycle.InterModProcessEvent;
import net.minecraftforge.fml.javafmlmod.FMLModContainer;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.fml.loading.LoadingModList;
import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;
import net.minecraftforge.fml.loading.moddiscovery.ModInfo;
import net.minecraftforge.forgespi.language.IModInfo;
import net.minecraftforge.registries.GameData;

public class ModLoader {
    private static final ModLoader INSTANCE = new ModLoader();
    private static final String SUBSCRIBER = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;";
    private final List<FMLModContainer> containers = new ArrayList<>();

    public static ModLoader get() {
        return INSTANCE;
    }

    // Builds the mod list, constructs every @Mod class (after registering its @EventBusSubscriber
    // classes), loads the COMMON (and on the client CLIENT) configs, then bakes the registries.
    public void gatherAndInitializeMods(ModWorkManager.DrivenExecutor syncExecutor, Executor parallelExecutor, Runnable periodicTask) {
        for (ModFileInfo file : LoadingModList.get().getModFiles()) {
            for (IModInfo info : file.getMods()) containers.add(new FMLModContainer(info));
        }
        ModList.set(new ModList(containers, new ArrayList<>(LoadingModList.get().getModFiles())));
        for (FMLModContainer container : containers) {
            String modClass = ((ModInfo) container.getModInfo()).getModClass();
            ModLoadingContext.get().setActiveContainer(container);
            try {
                if (modClass == null) {
                    // A stand-in mod's start classes: its @Mod class is constructed, its subscribers join the Forge bus.
                    for (String name : Host.modStartClasses.getOrDefault(container.getModId(), List.of())) {
                        Class<?> start = Class.forName(name, false, Host.gameLoader);
                        if (start.isAnnotationPresent(Mod.class)) container.constructMod(start);
                        else if (start.isAnnotationPresent(Mod.EventBusSubscriber.class)) MinecraftForge.EVENT_BUS.register(start);
                    }
                    continue;
                }
                injectSubscribers(container);
                container.constructMod(Class.forName(modClass, true, Host.gameLoader));
            } catch (ReflectiveOperationException | IOException e) {
                // The first failure stops loading; Forge collects every mod's errors and reports
                // them together.
                throw new RuntimeException("Failed to construct mod " + container.getModId(), e.getCause() != null ? e.getCause() : e);
            } finally {
                ModLoadingContext.get().setActiveContainer(null);
            }
        }
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.COMMON, FMLPaths.CONFIGDIR.get());
        if (Host.client) ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.CLIENT, FMLPaths.CONFIGDIR.get());
        GameData.freezeData();
        periodicTask.run();
    }

    public void loadMods(ModWorkManager.DrivenExecutor syncExecutor, Executor parallelExecutor, Runnable periodicTask) {
        dispatch(FMLCommonSetupEvent::new, syncExecutor, periodicTask);
        dispatch(Host.client ? FMLClientSetupEvent::new : FMLDedicatedServerSetupEvent::new, syncExecutor, periodicTask);
    }

    public void finishMods(ModWorkManager.DrivenExecutor syncExecutor, Executor parallelExecutor, Runnable periodicTask) {
        dispatch(InterModEnqueueEvent::new, syncExecutor, periodicTask);
        dispatch(InterModProcessEvent::new, syncExecutor, periodicTask);
        dispatch(FMLLoadCompleteEvent::new, syncExecutor, periodicTask);
    }

    // Posts one event per mod on that mod's bus, then runs the work the listeners enqueued.
    private void dispatch(Function<Executor, Event> event, ModWorkManager.DrivenExecutor sync, Runnable periodicTask) {
        // parallelExecutor is unused: mods get each event one after another on this thread, where
        // Forge dispatches these events to mods in parallel.
        for (FMLModContainer container : containers) {
            ModLoadingContext.get().setActiveContainer(container);
            try {
                container.getEventBus().post(event.apply(sync));
            } finally {
                ModLoadingContext.get().setActiveContainer(null);
            }
        }
        while (sync.driveOne()) periodicTask.run();
        periodicTask.run();
    }

    private static void injectSubscribers(FMLModContainer container) throws IOException {
        ((ModFileInfo) container.getModInfo().getOwningFile()).forEachClass((name, bytes) -> {
            if (!new String(bytes, StandardCharsets.ISO_8859_1).contains(SUBSCRIBER)) return;
            Map<String, Object> values = ModFileInfo.annotation(bytes, SUBSCRIBER);
            if (values == null) return;
            String modId = (String) values.getOrDefault("modid", "");
            List<?> dists = (List<?>) values.getOrDefault("value", List.of("CLIENT", "DEDICATED_SERVER"));
            if (!(modId.isEmpty() || modId.equals(container.getModId())) || !dists.contains(FMLEnvironment.dist.name())) return;
            try {
                Class<?> subscriber = Class.forName(name, true, Host.gameLoader);
                ("MOD".equals(values.get("bus")) ? container.getEventBus() : MinecraftForge.EVENT_BUS).register(subscriber);
            } catch (ClassNotFoundException e) {
                throw new UncheckedIOException(new IOException("Cannot load event subscriber " + name, e));
            }
        });
    }
}
