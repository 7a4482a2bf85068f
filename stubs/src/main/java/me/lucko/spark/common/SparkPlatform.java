// Stand-in for spark (me.lucko.spark.common.SparkPlatform): only the members the mod uses.
package me.lucko.spark.common;

public class SparkPlatform {
    private final Object plugin;
    private boolean enabled;

    public SparkPlatform(Object plugin) {
        this.plugin = plugin;
    }

    public void enable() {
        enabled = plugin != null;
    }

    public void disable() {
        enabled = false;
    }
}
