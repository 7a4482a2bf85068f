// Stand-in for Xaero's Minimap (xaero.common.patreon.Patreon): only the members the mod uses.
package xaero.common.patreon;

import xaero.common.settings.ModSettings;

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
