// Stand-in for Forge 40 (1.18.2) (net.minecraftforge.network.NetworkDirection): only the members the mod uses.
package net.minecraftforge.network;

public enum NetworkDirection {
    PLAY_TO_SERVER, PLAY_TO_CLIENT
}
