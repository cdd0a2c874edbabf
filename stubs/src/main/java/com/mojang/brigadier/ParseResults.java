// Stand-in for Brigadier's ParseResults: how far a typed command parsed, and what it means.
package com.mojang.brigadier;

import java.util.Map;

import com.mojang.brigadier.context.ParsedArgument;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

/**
 * Brigadier's ParseResults holds a context builder, the reader and an exception per node, and its
 * getters are getContext, getReader and getExceptions.
 */
public class ParseResults<S> {
    private final String input;
    private final S source;
    private final CommandNode<S> lastNode;
    private final Map<String, ParsedArgument<S, ?>> arguments;
    private final CommandSyntaxException error;

    public ParseResults(String input, S source, CommandNode<S> lastNode, Map<String, ParsedArgument<S, ?>> arguments,
            CommandSyntaxException error) {
        this.input = input;
        this.source = source;
        this.lastNode = lastNode;
        this.arguments = arguments;
        this.error = error;
    }

    public String getInput() {
        return input;
    }

    public S getSource() {
        return source;
    }

    /** The node the whole input parsed to, or null when it did not parse. */
    public CommandNode<S> getLastNode() {
        return lastNode;
    }

    public Map<String, ParsedArgument<S, ?>> getArguments() {
        return arguments;
    }

    private java.util.List<com.mojang.brigadier.context.ParsedCommandNode<S>> nodes = java.util.List.of();

    /** The nodes the input went through, set by the dispatcher. */
    ParseResults<S> withNodes(java.util.List<CommandNode<S>> path) {
        java.util.List<com.mojang.brigadier.context.ParsedCommandNode<S>> l = new java.util.ArrayList<>();
        for (CommandNode<S> n : path) l.add(new com.mojang.brigadier.context.ParsedCommandNode<>(n));
        this.nodes = l;
        return this;
    }

    /**
     * Each call gives a new builder with source and nodes but no arguments, and no nodes after a
     * failed parse; Brigadier's keeps everything parsed so far.
     */
    public com.mojang.brigadier.context.CommandContextBuilder<S> getContext() {
        return new com.mojang.brigadier.context.CommandContextBuilder<>(source, nodes);
    }

    /** Why the input did not parse, or null. */
    public CommandSyntaxException getError() {
        return error;
    }
}
