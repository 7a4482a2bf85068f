// Stand-in for Forge 40 (1.18.2) (net.minecraftforge.network.ConnectionData): only the members the mod uses.
package net.minecraftforge.network;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;

// What the other end announced in the handshake: its channels and their versions.
public class ConnectionData {
    private final Map<ResourceLocation, String> channels;

    ConnectionData(Map<ResourceLocation, String> channels) {
        this.channels = Map.copyOf(channels);
    }

    public Map<ResourceLocation, String> getChannels() {
        return channels;
    }
}
