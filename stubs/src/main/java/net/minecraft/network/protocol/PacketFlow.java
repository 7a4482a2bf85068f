// Stand-in for Minecraft 1.18.2 (net.minecraft.network.protocol.PacketFlow): only the members the mod uses.
package net.minecraft.network.protocol;

public enum PacketFlow {
    SERVERBOUND, CLIENTBOUND
}
