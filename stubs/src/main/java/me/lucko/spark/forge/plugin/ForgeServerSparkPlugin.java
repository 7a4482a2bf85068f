// Stand-in for spark (me.lucko.spark.forge.plugin.ForgeServerSparkPlugin): only the members the mod uses.
package me.lucko.spark.forge.plugin;

import java.util.HashMap;
import java.util.Map;

import me.lucko.spark.common.SparkPlatform;

import net.minecraft.server.MinecraftServer;

public class ForgeServerSparkPlugin {
    private MinecraftServer server;
    private SparkPlatform platform;
    private Map<String, Boolean> registeredPermissions = new HashMap<>();

    public ForgeServerSparkPlugin(MinecraftServer server) {
        this.server = server;
        this.platform = new SparkPlatform(this);
    }

    public void enable() {
        platform.enable();
        registeredPermissions.put("spark", Boolean.TRUE);
        registeredPermissions.put("spark.profiler", Boolean.TRUE);
    }

    public void disable() {
        platform.disable();
    }
}
