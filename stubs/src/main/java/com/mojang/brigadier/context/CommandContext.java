// Stand-in for Mojang Brigadier (com.mojang.brigadier.context.CommandContext): only the members the mod uses.
package com.mojang.brigadier.context;

public class CommandContext<S> {
    private final S source;

    public CommandContext(S source) {
        this.source = source;
    }

    public S getSource() {
        return this.source;
    }
}
