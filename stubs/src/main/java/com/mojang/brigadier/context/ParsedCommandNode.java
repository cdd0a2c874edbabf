// Stand-in for Brigadier's ParsedCommandNode: only the members that the mod calls.
package com.mojang.brigadier.context;

import com.mojang.brigadier.tree.CommandNode;

/** One node on the path that a typed command parsed through. */
public class ParsedCommandNode<S> {
    private final CommandNode<S> node;

    public ParsedCommandNode(CommandNode<S> node) {
        this.node = node;
    }

    public CommandNode<S> getNode() { return node; }
}
