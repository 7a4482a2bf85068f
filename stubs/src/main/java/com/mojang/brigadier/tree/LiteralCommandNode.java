// Stand-in for Mojang Brigadier (com.mojang.brigadier.tree.LiteralCommandNode): only the members the mod uses.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.function.Predicate;

public class LiteralCommandNode<S> extends CommandNode<S> {
    private static final SimpleCommandExceptionType EXPECTED = new SimpleCommandExceptionType(new LiteralMessage("Expected literal"));
    private final String literal;

    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement) {
        super(command, requirement);
        this.literal = literal;
    }

    @Override
    public String getName() {
        return this.literal;
    }

    @Override
    public void parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        int end = start + this.literal.length();
        String input = reader.getString();
        if (!input.startsWith(this.literal, start) || end < input.length() && input.charAt(end) != ' ') {
            // The message omits the literal; Brigadier's own error reads "Expected literal"
            // followed by the expected word.
            throw EXPECTED.createWithContext(reader);
        }
        reader.setCursor(end);
    }
}
