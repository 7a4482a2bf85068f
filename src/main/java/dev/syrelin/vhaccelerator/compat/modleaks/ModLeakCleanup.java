/*
 * Releases references other mods leave behind: it nulls or empties fields on a plugin object by
 * reflection, unregisters drone entities of the class named by PNC_DRONE_CLASS from the Forge
 * event bus when they leave a world, and unregisters tracked controller block entities on world
 * unload or server stop. Controllers enter TRACKED_PNC_CONTROLLERS through
 * trackPncControllerServerRegistration and leave it when unregistered; the set holds them weakly,
 * so collected block entities drop out on their own. The three event handlers do nothing unless
 * the memory leak fix config is on, and each successful action bumps a ModLeakFixMetrics counter.
 */
package dev.syrelin.vhaccelerator.compat.modleaks;

import dev.syrelin.vhaccelerator.VHAccelerator;
import dev.syrelin.vhaccelerator.config.VHAcceleratorConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityLeaveWorldEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.IEventBus;

/**
 * Lifecycle cleanup for mod memory leak fixes (reflection-backed where APIs differ).
 */
public final class ModLeakCleanup {
  private static final String PNC_DRONE_CLASS = "me.desht.pneumaticcraft.common.entity.drone.DroneEntity";

  /**
   * Two threads may both resolve the class before the flag is seen; each writes the same result,
   * and the flag is written after the class so a reader that sees it set also sees the class.
   */
  private static volatile boolean pncDroneResolved;
  private static volatile Class<?> pncDroneClass;

  /**
   * A WeakHashMap-backed set is not thread-safe, so every access synchronizes on the set itself.
   */
  private static final Set<BlockEntity> TRACKED_PNC_CONTROLLERS =
      Collections.newSetFromMap(new WeakHashMap<>());

  private ModLeakCleanup() {}

  /**
   * Uses |= rather than || so all three fields are attempted even after one succeeds; the result
   * is true if at least one changed.
   */
  public static boolean clearSparkServerPlugin(Object plugin) {
    if (plugin == null) {
      return false;
    }
    boolean cleared = false;
    cleared |= clearReferenceField(plugin, "server", null);
    cleared |= clearReferenceField(plugin, "platform", null);
    cleared |= clearNonEmptyMapField(plugin, "registeredPermissions");
    if (cleared) {
      ModLeakFixMetrics.recordSparkPluginClear();
    }
    return cleared;
  }

  /**
   * Compares by identity, so a field that already holds the replacement (for example already null)
   * reports no change and the metric is not counted again.
   */
  private static boolean clearReferenceField(Object target, String fieldName, Object replacement) {
    Field field = findField(target.getClass(), fieldName);
    if (field == null) {
      return false;
    }
    try {
      Object current = field.get(target);
      if (current == replacement) {
        return false;
      }
      field.set(target, replacement);
      return true;
    } catch (IllegalAccessException | RuntimeException failure) {
      VHAccelerator.LOGGER.debug(
          "[VHA][ModLeaks] Could not clear {}.{}", target.getClass().getName(), fieldName, failure);
      return false;
    }
  }

  /**
   * Replaces the field with an empty immutable map instead of clearing the existing one; a
   * non-map, null or already empty value reports false.
   */
  private static boolean clearNonEmptyMapField(Object target, String fieldName) {
    Field field = findField(target.getClass(), fieldName);
    if (field == null) {
      return false;
    }
    try {
      Object current = field.get(target);
      if (!(current instanceof Map<?, ?> map) || map.isEmpty()) {
        return false;
      }
      field.set(target, java.util.Collections.emptyMap());
      return true;
    } catch (IllegalAccessException | RuntimeException failure) {
      VHAccelerator.LOGGER.debug(
          "[VHA][ModLeaks] Could not clear map {}.{}", target.getClass().getName(), fieldName, failure);
      return false;
    }
  }

  /**
   * Walks from the runtime class up to, but not including, Object, so the most derived declaration
   * of the name wins.
   */
  private static Field findField(Class<?> type, String name) {
    Class<?> cursor = type;
    while (cursor != null && cursor != Object.class) {
      try {
        Field field = cursor.getDeclaredField(name);
        field.setAccessible(true);
        return field;
      } catch (NoSuchFieldException ignored) {
        cursor = cursor.getSuperclass();
      }
    }
    return null;
  }

  /**
   * Null is ignored; a controller added twice stays once in the set, but the metric counts every
   * call.
   */
  public static void trackPncControllerServerRegistration(BlockEntity controller) {
    if (controller == null) {
      return;
    }
    synchronized (TRACKED_PNC_CONTROLLERS) {
      TRACKED_PNC_CONTROLLERS.add(controller);
    }
    ModLeakFixMetrics.recordPncControllerServerRegister();
  }

  public static void onEntityLeaveWorld(EntityLeaveWorldEvent event) {
    if (!VHAcceleratorConfig.fixModMemoryLeaksEnabled()) {
      return;
    }
    if (event.getWorld() == null || event.getWorld().m_5776_()) {
      return;
    }
    Entity entity = event.getEntity();
    if (entity == null) {
      return;
    }
    if (isPncDrone(entity)) {
      // The entity instance itself is the listener object being removed from the bus.
      MinecraftForge.EVENT_BUS.unregister(entity);
      ModLeakFixMetrics.recordPncDroneUnregister();
    }
  }

  public static void onWorldUnload(WorldEvent.Unload event) {
    if (!VHAcceleratorConfig.fixModMemoryLeaksEnabled()) {
      return;
    }
    LevelAccessor unloaded = event.getWorld();
    if (unloaded == null || unloaded.m_5776_()) {
      return;
    }
    unregisterTrackedPncControllersForLevel(unloaded, MinecraftForge.EVENT_BUS);
  }

  public static void onServerStopped(ServerStoppedEvent event) {
    if (!VHAcceleratorConfig.fixModMemoryLeaksEnabled()) {
      return;
    }
    unregisterAllTrackedPncControllers(MinecraftForge.EVENT_BUS);
    ModLeakFixMetrics.logSummary("server_stopped");
  }

  /**
   * Example: with A in the unloading level, B in another level and C with no level, A and C are
   * removed and unregistered, B stays, and 2 is returned.
   */
  static int unregisterTrackedPncControllersForLevel(
      net.minecraft.world.level.LevelAccessor level, IEventBus bus) {
    List<BlockEntity> toUnregister = new ArrayList<>();
    synchronized (TRACKED_PNC_CONTROLLERS) {
      Iterator<BlockEntity> it = TRACKED_PNC_CONTROLLERS.iterator();
      while (it.hasNext()) {
        BlockEntity be = it.next();
        if (be == null || be.m_58901_() || be.m_58904_() == null || be.m_58904_() == level) {
          if (be != null) {
            toUnregister.add(be);
          }
          it.remove();
        }
      }
    }
    // Unregistering happens after the lock is released, so bus work never runs while holding the
    // set's monitor.
    for (BlockEntity be : toUnregister) {
      bus.unregister(be);
      ModLeakFixMetrics.recordPncControllerUnloadUnregister();
    }
    return toUnregister.size();
  }

  static int unregisterAllTrackedPncControllers(IEventBus bus) {
    List<BlockEntity> toUnregister;
    synchronized (TRACKED_PNC_CONTROLLERS) {
      if (TRACKED_PNC_CONTROLLERS.isEmpty()) {
        return 0;
      }
      // Takes a snapshot and clears the set under the lock, then unregisters outside it, as in the
      // per-level variant.
      toUnregister = new ArrayList<>(TRACKED_PNC_CONTROLLERS);
      TRACKED_PNC_CONTROLLERS.clear();
    }
    for (BlockEntity be : toUnregister) {
      bus.unregister(be);
      ModLeakFixMetrics.recordPncControllerUnloadUnregister();
    }
    return toUnregister.size();
  }

  /**
   * The class is looked up once; if it is absent every entity gives false.
   */
  private static boolean isPncDrone(Entity entity) {
    if (!pncDroneResolved) {
      pncDroneClass = resolveOptionalClass(PNC_DRONE_CLASS);
      pncDroneResolved = true;
    }
    Class<?> cls = pncDroneClass;
    return cls != null && cls.isInstance(entity);
  }

  private static Class<?> resolveOptionalClass(String className) {
    try {
      // Passing false loads the class without initializing it.
      return Class.forName(className, false, ModLeakCleanup.class.getClassLoader());
    } catch (ClassNotFoundException | LinkageError ignored) {
      return null;
    }
  }

  /**
   * Empties the tracked set so tests start from no controllers.
   */
  static void clearTrackedForTest() {
    synchronized (TRACKED_PNC_CONTROLLERS) {
      TRACKED_PNC_CONTROLLERS.clear();
    }
  }
}
