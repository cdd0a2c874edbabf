// Stand-in for Brigadier's CommandContextBuilder: only the members that the mod calls.
package com.mojang.brigadier.context;

import java.util.List;

/** What a parse gathered: the source and the nodes it went through, from the root's child on. */
public class CommandContextBuilder<S> {
    private final S source;
    private final List<ParsedCommandNode<S>> nodes;

    public CommandContextBuilder(S source, List<ParsedCommandNode<S>> nodes) {
        this.source = source;
        this.nodes = List.copyOf(nodes);
    }

    public S getSource() { return source; }

    public List<ParsedCommandNode<S>> getNodes() { return nodes; }
}
