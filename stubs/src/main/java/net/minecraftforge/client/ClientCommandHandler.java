// Stand-in for Forge 40 for 1.18.2 (net.minecraftforge.client.ClientCommandHandler): only the members the mod uses.
package net.minecraftforge.client;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.TextComponent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.common.MinecraftForge;

public class ClientCommandHandler {
    private static CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();

    public static void init() {
        commands = new CommandDispatcher<>();
        MinecraftForge.EVENT_BUS.post(new RegisterClientCommandsEvent(commands));
    }

    public static CommandDispatcher<CommandSourceStack> getDispatcher() {
        return commands;
    }

    // A chat line typed by the player. False when no client command has that name (it would go to the server).
    public static boolean runCommand(String line) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        String name = command.split(" ", 2)[0];
        if (commands.getRoot().getChildren().stream().noneMatch(node -> node.getName().equals(name))) {
            return false;
        }
        CommandSourceStack source = new ClientCommandSourceStack();
        try {
            commands.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.m_81352_(new TextComponent(e.getMessage()));
        }
        return true;
    }
}
