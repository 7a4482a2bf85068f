// Stand-in for Xaero's World Map (xaero.map.misc.Internet): only the members the mod uses.
package xaero.map.misc;

import xaero.map.settings.ModSettings;

public class Internet {
    // Counts the version requests that went online (no network here: the request itself is not sent).
    public static int versionChecks;

    public static void checkModVersion(ModSettings settings) {
        if (!settings.allowInternetAccess) {
            return;
        }
        versionChecks++;
    }
}
