// Stand-in for Xaero's World Map (xaero.map.patreon.Patreon): only the members the mod uses.
package xaero.map.patreon;

import xaero.map.settings.ModSettings;

public class Patreon {
    public static ModSettings settings = new ModSettings();
    // Set once the supporter list was fetched; a fetched list always announces an update here.
    public static boolean loaded;

    public static void checkPatreon() {
        if (!settings.allowInternetAccess) {
            return;
        }
        loaded = true;
    }

    public static boolean needsNotification() {
        return loaded;
    }
}
