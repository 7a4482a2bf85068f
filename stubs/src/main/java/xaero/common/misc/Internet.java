// Stand-in for Xaero's Minimap (xaero.common.misc.Internet): only the members the mod uses.
package xaero.common.misc;

import xaero.common.settings.ModSettings;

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
