// Stand-in for Brigadier's CommandDispatcher: holds the command tree, parses typed commands against
// it, runs them and suggests what may be typed next.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.ParsedArgument;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

public class CommandDispatcher<S> {
    public static final char ARGUMENT_SEPARATOR_CHAR = ' ';

    private final RootCommandNode<S> root;

    public CommandDispatcher() {
        this(new RootCommandNode<>());
    }

    public CommandDispatcher(RootCommandNode<S> root) {
        this.root = root;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        // Hands back whatever child the root holds under that name after adding, where Brigadier
        // returns the node just built.
        return (LiteralCommandNode<S>) root.getChild(node.getName());
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        // Only the last node's own command runs; the redirects, forks and result callbacks that
        // Brigadier's execute follows are not handled here.
        if (parse.getError() != null) throw parse.getError();
        CommandNode<S> node = parse.getLastNode();
        if (node.getCommand() == null) {
            throw CommandSyntaxException.at(new StringReader(parse.getInput()), parse.getInput().length(),
                    "Unknown or incomplete command");
        }
        CommandContext<S> context = new CommandContext<>(parse.getSource(), parse.getInput(), parse.getArguments(),
                node.getCommand(), node);
        return node.getCommand().run(context);
    }

    public ParseResults<S> parse(String command, S source) {
        Attempt<S> best = parseNodes(root, new StringReader(command), source, new HashMap<>());
        if (best.node != null) {
            List<CommandNode<S>> path = new ArrayList<>();
            pathTo(root, best.node, path, 0);
            return new ParseResults<>(command, source, best.node, best.arguments, null).withNodes(path);
        }
        CommandSyntaxException error = best.error != null ? best.error
                : CommandSyntaxException.at(new StringReader(command), 0, "Unknown or incomplete command");
        return new ParseResults<>(command, source, null, best.arguments, error);
    }

    /** Fills {@code path} with the nodes from below {@code from} down to {@code target}; false when it lies not under it. */
    private boolean pathTo(CommandNode<S> from, CommandNode<S> target, List<CommandNode<S>> path, int depth) {
        if (depth > 64) return false;
        for (CommandNode<S> child : from.getChildren()) {
            path.add(child);
            if (child == target || pathTo(child, target, path, depth + 1)) return true;
            path.remove(path.size() - 1);
        }
        return false;
    }

    /** One way through the tree: the node reached, or the error and how far it got. */
    private record Attempt<S>(CommandNode<S> node, Map<String, ParsedArgument<S, ?>> arguments, CommandSyntaxException error,
            int cursor) {
    }

    private Attempt<S> parseNodes(CommandNode<S> node, StringReader reader, S source, Map<String, ParsedArgument<S, ?>> args) {
        int start = reader.getCursor();
        Attempt<S> failure = null;
        int failureScore = -1;
        // Every usable child is tried in turn, and the first to reach a node wins; Brigadier tries
        // only the literal matching the word, or else the arguments, and keeps the best of all
        // parses.
        for (CommandNode<S> child : node.getOrderedChildren()) {
            if (!child.canUse(source)) continue;
            StringReader r = new StringReader(reader);
            Map<String, ParsedArgument<S, ?>> a = new HashMap<>(args);
            Attempt<S> attempt;
            try {
                child.parse(r, source, a);
                if (r.canRead() && r.peek() != ARGUMENT_SEPARATOR_CHAR) {
                    throw CommandSyntaxException.at(r, r.getCursor(),
                            "Expected whitespace to end one argument, but found trailing data");
                }
                if (r.canRead()) r.skip();
                attempt = r.canRead() ? parseNodes(child, r, source, a) : new Attempt<>(child, a, null, r.getCursor());
            } catch (CommandSyntaxException e) {
                // A literal that does not match says nothing; an argument that does not parse says why.
                attempt = new Attempt<>(null, a, child instanceof LiteralCommandNode<?> ? null : e, Math.max(e.getCursor(), start));
            }
            if (attempt.node != null) return attempt;
            // One failure is kept: the furthest, and at equal cursor one with an error, so cursor
            // 5 silent scores 10, with an error 11, and cursor 6 scores 12; Brigadier keeps every
            // child's exception.
            int score = attempt.cursor * 2 + (attempt.error != null ? 1 : 0);
            if (score > failureScore) {
                failure = attempt;
                failureScore = score;
            }
        }
        if (failure == null || failure.error == null) {
            // The error points past the word that matched nothing.
            int end = reader.getString().indexOf(ARGUMENT_SEPARATOR_CHAR, start);
            end = end < 0 ? reader.getString().length() : end;
            return new Attempt<>(null, args, CommandSyntaxException.at(reader, end,
                    node == root ? "Unknown or incomplete command" : "Incorrect argument for command"), start);
        }
        return failure;
    }

    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        List<Suggestions> out = new ArrayList<>();
        // Children are asked at the start of their word wherever their parse stops, even
        // mid-input; Brigadier asks only at the end of the input.
        suggest(root, new StringReader(parse.getInput()), parse.getSource(), new HashMap<>(), out);
        return CompletableFuture.completedFuture(Suggestions.merge(out));
    }

    private void suggest(CommandNode<S> node, StringReader reader, S source, Map<String, ParsedArgument<S, ?>> args,
            List<Suggestions> out) {
        String input = reader.getString();
        for (CommandNode<S> child : node.getOrderedChildren()) {
            if (!child.canUse(source)) continue;
            StringReader r = new StringReader(reader);
            Map<String, ParsedArgument<S, ?>> a = new HashMap<>(args);
            boolean goesOn = false;
            try {
                child.parse(r, source, a);
                goesOn = r.canRead() && r.peek() == ARGUMENT_SEPARATOR_CHAR;
            } catch (CommandSyntaxException e) {
                goesOn = false;
            }
            if (goesOn) {
                r.skip();
                suggest(child, r, source, a, out);
            } else {
                CommandContext<S> context = new CommandContext<>(source, input, a, child.getCommand(), child);
                try {
                    out.add(child.listSuggestions(context, new SuggestionsBuilder(input, reader.getCursor())).join());
                } catch (CommandSyntaxException | RuntimeException e) {
                    // A provider that fails suggests nothing.
                }
            }
        }
    }

    /** The usage lines below a node, as the help shows them. */
    public List<String> getAllUsage(CommandNode<S> node, S source, boolean restricted) {
        // Returns a list, not Brigadier's array, with no empty line for the node itself and no
        // redirect markers.
        List<String> out = new ArrayList<>();
        usage(node, source, restricted, "", out);
        return out;
    }

    private void usage(CommandNode<S> node, S source, boolean restricted, String prefix, List<String> out) {
        if (restricted && !node.canUse(source)) return;
        if (node.getCommand() != null && !prefix.isEmpty()) out.add(prefix);
        for (CommandNode<S> child : node.getOrderedChildren()) {
            usage(child, source, restricted, prefix.isEmpty() ? child.getUsageText() : prefix + " " + child.getUsageText(), out);
        }
    }
}
