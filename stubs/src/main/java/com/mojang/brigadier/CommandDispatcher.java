// Stand-in for Mojang Brigadier (com.mojang.brigadier.CommandDispatcher): only the members the mod uses.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

public class CommandDispatcher<S> {
    private static final SimpleCommandExceptionType UNKNOWN = new SimpleCommandExceptionType(new LiteralMessage("Unknown or incomplete command"));
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        this.root.addChild(node);
        return node;
    }

    public RootCommandNode<S> getRoot() {
        return this.root;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        CommandNode<S> node = this.root;
        while (reader.canRead()) {
            if (node != this.root) {
                if (reader.peek() != ' ') throw UNKNOWN.createWithContext(reader);
                reader.skip();
            }
            CommandNode<S> next = null;
            int start = reader.getCursor();
            for (CommandNode<S> child : node.getChildren()) {
                if (!child.canUse(source)) continue;
                // The first child that parses wins and is never revisited; Brigadier tries every
                // child that fits and keeps the best parse.
                try {
                    child.parse(reader);
                    next = child;
                    break;
                } catch (CommandSyntaxException rejected) {
                    reader.setCursor(start);
                }
            }
            if (next == null) throw UNKNOWN.createWithContext(reader);
            node = next;
        }
        if (node.getCommand() == null) throw UNKNOWN.createWithContext(reader);
        return node.getCommand().run(new CommandContext<>(source));
    }
}
