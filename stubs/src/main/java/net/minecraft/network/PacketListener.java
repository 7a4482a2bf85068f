// Stand-in for Minecraft 1.18.2 (net.minecraft.network.PacketListener): only the members the mod uses.
package net.minecraft.network;

import net.minecraft.network.chat.Component;

public interface PacketListener {
    void m_7026_(Component reason);

    Connection m_6198_();
}
