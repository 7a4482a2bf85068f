// Stand-in for Mojang Brigadier (com.mojang.brigadier.tree.RootCommandNode): only the members the mod uses.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.StringReader;

public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() {
        super(null, source -> true);
    }

    @Override
    public String getName() {
        return "";
    }

    @Override
    public void parse(StringReader reader) {
    }
}
