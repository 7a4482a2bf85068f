// Stand-in for Xaero's World Map (xaero.map.settings.ModSettings): only the members the mod uses.
package xaero.map.settings;

public class ModSettings {
    public boolean allowInternetAccess = true;
}
