package dev.syrelin.vhaccelerator.tick;

/** Navigation-side state needed to keep active-nav registration idempotent. */
public interface TrackableNavigation {
    void vha$onMobRegistered(ActiveNavigationTracker tracker);
    void vha$onMobUnregistered();
    /**
     * Tells the tracker whether this navigation belongs in the active index.
     */
    boolean vha$shouldTrackAsActive();
}
