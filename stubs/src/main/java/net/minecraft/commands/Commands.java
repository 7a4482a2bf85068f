// Stand-in for Minecraft 1.18.2 (net.minecraft.commands.Commands): only the members the mod uses.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.logging.LogUtils;
import java.util.stream.Collectors;
import net.minecraft.network.chat.TextComponent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import org.slf4j.Logger;

public class Commands {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /**
     * Registers only stop and help; the game registers all vanilla commands before posting the
     * event.
     */
    public Commands(CommandSelection selection) {
        this.dispatcher.register(m_82127_("stop").requires(source -> source.m_6761_(4)).executes(context -> {
            context.getSource().m_81354_(new TextComponent("Stopping the server"), true);
            context.getSource().m_81377_().halt(false);
            return 1;
        }));
        this.dispatcher.register(m_82127_("help").executes(context -> {
            context.getSource().m_81354_(new TextComponent(this.dispatcher.getRoot().getChildren().stream()
                    .filter(node -> node.canUse(context.getSource())).map(CommandNode::getName)
                    .map(name -> "/" + name).collect(Collectors.joining("\n"))), false);
            return 1;
        }));
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(this.dispatcher, selection));
    }

    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    /**
     * Unlike Forge's version, no CommandEvent is posted first, so listeners can neither cancel nor
     * alter the command.
     */
    public int performCommand(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        try {
            return this.dispatcher.execute(line, source);
        } catch (CommandSyntaxException failure) {
            source.m_81352_(new TextComponent(failure.getMessage()));
        } catch (Exception failure) {
            LOGGER.error("Command exception: /{}", line, failure);
            source.m_81352_(new TextComponent("An unexpected error occurred trying to execute that command: " + failure));
        }
        return 0;
    }

    public enum CommandSelection {
        ALL, DEDICATED, INTEGRATED
    }
}
