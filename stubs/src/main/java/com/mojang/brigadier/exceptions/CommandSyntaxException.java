// Stand-in for Mojang Brigadier (com.mojang.brigadier.exceptions.CommandSyntaxException): only the members the mod uses.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

public class CommandSyntaxException extends Exception {
    private final Message message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(CommandExceptionType type, Message message) {
        this(type, message, null, -1);
    }

    public CommandSyntaxException(CommandExceptionType type, Message message, String input, int cursor) {
        super(message.getString(), null, false, false);
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    @Override
    public String getMessage() {
        // All input before the cursor is shown; Brigadier shows only its last 10 characters,
        // prefixed by "...".
        return this.input == null || this.cursor < 0 ? this.message.getString()
                : this.message.getString() + " at position " + this.cursor + ": " + this.input.substring(0, Math.min(this.cursor, this.input.length())) + "<--[HERE]";
    }
}
