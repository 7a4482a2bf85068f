// Stand-in for Xaero's Minimap (xaero.common.settings.ModSettings): only the members the mod uses.
package xaero.common.settings;

public class ModSettings {
    public boolean allowInternetAccess = true;
}
