package dev.syrelin.vhaccelerator.tick;

import net.minecraft.world.entity.Mob;

/** Callbacks used by mixed-in navigations to keep the level's active-nav index current. */
public interface ActiveNavigationTracker {
    void vha$onMobTrackingStart(Mob mob);
    void vha$onMobTrackingEnd(Mob mob);
    /**
     * Called when a tracked mob's navigation switches between active and idle.
     */
    void vha$setMobNavigationActive(Mob mob, boolean active);
}
