// Stand-in for KubeJS (dev.latvian.mods.kubejs.server.ServerSettings): only the members the mod uses.
package dev.latvian.mods.kubejs.server;

public class ServerSettings {
    public static ServerSettings instance = new ServerSettings();

    public boolean useOriginalRecipeForFilters = true;
}
