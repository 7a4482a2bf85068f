// Stand-in for Forge 40 for 1.18.2 (net.minecraftforge.client.ClientCommandSourceStack): only the members the mod uses.
package net.minecraftforge.client;

import net.minecraft.commands.CommandSourceStack;

public class ClientCommandSourceStack extends CommandSourceStack {
    // The player typing the command; what it answers shows in the chat (printed here).
    public ClientCommandSourceStack() {
        super((message, sender) -> System.out.println("[CHAT] " + message.getString()), 0, "Player", null);
    }
}
