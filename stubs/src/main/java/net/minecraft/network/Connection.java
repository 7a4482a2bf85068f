// Stand-in for Minecraft 1.18.2 (net.minecraft.network.Connection): only the members the mod uses.
package net.minecraft.network;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;

public class Connection {
    private final PacketFlow receiving;
    private volatile PacketListener packetListener;
    private volatile boolean connected = true;

    public Connection() {
        this(PacketFlow.CLIENTBOUND);
    }

    public Connection(PacketFlow receiving) {
        this.receiving = receiving;
    }


    public boolean m_129536_() {
        return this.connected;
    }

    public PacketListener m_129538_() {
        return this.packetListener;
    }

    public void m_129505_(PacketListener listener) {
        this.packetListener = listener;
    }

    public void m_129507_(Component reason) {
        if (this.connected) {
            this.connected = false;
            // The listener is told at once here, whereas Minecraft closes the channel and notifies
            // the listener later, when it handles the disconnection.
            if (this.packetListener != null) this.packetListener.m_7026_(reason);
        }
    }
}
