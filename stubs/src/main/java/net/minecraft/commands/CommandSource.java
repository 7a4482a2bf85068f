// Stand-in for Minecraft 1.18.2 (net.minecraft.commands.CommandSource): only the members the mod uses.
package net.minecraft.commands;

import java.util.UUID;
import net.minecraft.network.chat.Component;

public interface CommandSource {
    void sendMessage(Component message, UUID sender);
}
