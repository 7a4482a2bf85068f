// Stand-in for Minecraft 1.18.2 (net.minecraft.world.level.biome.Biome): only the members the mod uses.
package net.minecraft.world.level.biome;

public final class Biome {
    private final float temperature;

    /**
     * Public and temperature-only; Minecraft builds biomes through Biome.BiomeBuilder.
     */
    public Biome(float temperature) {
        this.temperature = temperature;
    }

    public float getBaseTemperature() {
        return this.temperature;
    }
}
