/*
 * Picks a readable name for a reload listener from its m_7812_ value, falling back to the class
 * name.
 */
package dev.syrelin.vhaccelerator.startup;

import net.minecraft.server.packs.resources.PreparableReloadListener;

/** Names reload listeners for the reload observation spans and stall warnings. */
public final class ReloadListenerTimer {
    private ReloadListenerTimer() {
    }

    /**
     * The listener's own name, or its class name when the name is blank or cannot be read (an
     * anonymous listener's default name is empty).
     */
    static String listenerName(PreparableReloadListener listener) {
        String name = StartupDiagnostics.get("reload.listener.name", listener::m_7812_, null);
        // A failed read gives null through the default of StartupDiagnostics.get, so null and
        // blank both end on the class name, such as an anonymous listener's Outer$1 name.
        return name == null || name.isBlank() ? listener.getClass().getName() : name;
    }
}
