// Stand-in for Minecraft 1.18.2 (net.minecraft.commands.CommandSourceStack): only the members the mod uses.
package net.minecraft.commands;

import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

public class CommandSourceStack {
    private static final UUID NIL = new UUID(0L, 0L);
    private final CommandSource source;
    private final int permissionLevel;
    private final String textName;
    private final MinecraftServer server;

    public CommandSourceStack(CommandSource source, int permissionLevel, String textName, MinecraftServer server) {
        this.source = source;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.server = server;
    }

    public boolean m_6761_(int level) {
        return this.permissionLevel >= level;
    }

    public String m_81368_() {
        return this.textName;
    }

    public MinecraftServer m_81377_() {
        return this.server;
    }

    /**
     * broadcastToAdmins is ignored; the game relays such messages to operators when it is true.
     */
    public void m_81354_(Component message, boolean broadcastToAdmins) {
        this.source.sendMessage(message, NIL);
    }

    public void m_81352_(Component message) {
        this.source.sendMessage(message, NIL);
    }
}
