/*
 * Clears two static references held by other client mods, found through reflection, so they do not
 * outlive a world or session. The Forge handlers for client tick, client world unload and logout
 * each check the config switch first; the tick handler clears only the map, while unload and
 * logout clear both. Each target is looked up once and cached in volatile statics, with a failed
 * lookup cached as null. Clears are counted in ModLeakFixMetrics, and world unload also logs a
 * summary.
 */
package dev.syrelin.vhaccelerator.client.compat.modleaks;

import dev.syrelin.vhaccelerator.VHAccelerator;
import dev.syrelin.vhaccelerator.compat.modleaks.ModLeakFixMetrics;
import dev.syrelin.vhaccelerator.config.VHAcceleratorConfig;

import java.lang.reflect.Field;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.world.WorldEvent;

public final class ModLeakCleanupClient {
    private static final String SOPHISTICATED_ITEM_STACK_KEY =
            "net.p3pp3rf1y.sophisticatedcore.inventory.ItemStackKey";
    private static final String JADE_RAY_TRACING = "mcp.mobius.waila.overlay.RayTracing";

    /**
     * Resolution flags are set after the first attempt whether or not it succeeded. A missing mod
     * therefore costs one reflective lookup, and later calls just read the cached null.
     */
    private static volatile boolean sophisticatedResolved;
    private static volatile Map<?, ?> sophisticatedCache;
    private static volatile boolean jadeResolved;
    private static volatile Object jadeInstance;
    private static volatile Field jadeTargetField;

    private ModLeakCleanupClient() {
    }

    /**
     * Runs only in the END phase. Clearing every tick keeps the map empty, and a pass over an
     * empty map records no metric.
     */
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !VHAcceleratorConfig.fixModMemoryLeaksEnabled()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.m_91092_() != null) {
            return;
        }
        clearSophisticatedCacheIfNonEmpty();
    }

    public static void onClientWorldUnload(WorldEvent.Unload event) {
        if (!VHAcceleratorConfig.fixModMemoryLeaksEnabled()
                || event.getWorld() == null
                || !event.getWorld().m_5776_()) {
            return;
        }
        clearSophisticatedCacheIfNonEmpty();
        clearJadeRayTracingTarget();
        ModLeakFixMetrics.logSummary("client_world_unload");
    }

    public static void onClientLoggedOut(ClientPlayerNetworkEvent.LoggedOutEvent event) {
        if (!VHAcceleratorConfig.fixModMemoryLeaksEnabled()) {
            return;
        }
        clearSophisticatedCacheIfNonEmpty();
        clearJadeRayTracingTarget();
    }

    public static int clearSophisticatedCacheIfNonEmpty() {
        return clearCacheMap(resolveSophisticatedCache());
    }

    /**
     * Returns how many entries were removed. A null or empty map returns 0 and records nothing, so
     * repeat calls stay quiet. For example, a map holding 5 entries is cleared, and 5 is recorded
     * and returned.
     */
    static int clearCacheMap(Map<?, ?> cache) {
        if (cache == null || cache.isEmpty()) {
            return 0;
        }
        int size = cache.size();
        cache.clear();
        ModLeakFixMetrics.recordSophisticatedClientCacheClear(size);
        return size;
    }

    public static boolean clearJadeRayTracingTarget() {
        resolveJade();
        return clearTargetField(jadeInstance, jadeTargetField);
    }

    /**
     * Returns true only when the field held a non-null value and was set to null. Reflection
     * failures are logged at debug and reported as false instead of being thrown.
     */
    static boolean clearTargetField(Object instance, Field targetField) {
        if (instance == null || targetField == null) {
            return false;
        }
        try {
            if (targetField.get(instance) == null) {
                return false;
            }
            targetField.set(instance, null);
            ModLeakFixMetrics.recordJadeTargetClear();
            return true;
        } catch (IllegalAccessException | RuntimeException failure) {
            VHAccelerator.LOGGER.debug("[VHA][ModLeaks] Could not clear Jade RayTracing.target", failure);
            return false;
        }
    }

    /**
     * Loads the class without initializing it and reads its static CACHE field; a value that is
     * not a Map leaves the cache null.
     */
    private static Map<?, ?> resolveSophisticatedCache() {
        if (!sophisticatedResolved) {
            try {
                Class<?> cls = Class.forName(
                        SOPHISTICATED_ITEM_STACK_KEY,
                        false,
                        ModLeakCleanupClient.class.getClassLoader());
                Field field = cls.getDeclaredField("CACHE");
                field.setAccessible(true);
                Object value = field.get(null);
                if (value instanceof Map<?, ?> map) {
                    sophisticatedCache = map;
                }
            } catch (ClassNotFoundException
                     | NoSuchFieldException
                     | IllegalAccessException
                     | LinkageError ignored) {
                sophisticatedCache = null;
            }
            sophisticatedResolved = true;
        }
        return sophisticatedCache;
    }

    private static void resolveJade() {
        if (jadeResolved) {
            return;
        }
        try {
            Class<?> cls = Class.forName(
                    JADE_RAY_TRACING,
                    false,
                    ModLeakCleanupClient.class.getClassLoader());
            Field instanceField = cls.getDeclaredField("INSTANCE");
            instanceField.setAccessible(true);
            Field targetField = cls.getDeclaredField("target");
            targetField.setAccessible(true);
            Object instance = instanceField.get(null);
            // Instance and field are cached together, so clearTargetField sees both or neither.
            if (instance != null) {
                jadeInstance = instance;
                jadeTargetField = targetField;
            }
        } catch (ClassNotFoundException
                 | NoSuchFieldException
                 | IllegalAccessException
                 | LinkageError ignored) {
            jadeInstance = null;
            jadeTargetField = null;
        }
        // Set after the try so that a failed or null lookup is not retried.
        jadeResolved = true;
    }
}
