// Stand-in for Minecraft's EntityArgument: one or more players, by name or selector.
package net.minecraft.commands.arguments;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument implements ArgumentType<EntitySelector> {
    private final boolean single;

    private EntityArgument(boolean single) {
        this.single = single;
    }

    public static EntityArgument player() {
        return new EntityArgument(true);
    }

    public static EntityArgument players() {
        return new EntityArgument(false);
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findSinglePlayer(context.getSource());
    }

    public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findPlayers(context.getSource());
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        // Only @s, @p, @a and @r without options in brackets are read; Minecraft also takes other
        // selectors, options and UUIDs.
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            String kind = reader.readUnquotedString();
            if (!kind.equals("s") && !kind.equals("p") && !kind.equals("a") && !kind.equals("r")) {
                throw CommandSyntaxException.at(reader, start, "Unknown selector type '@" + kind + "'");
            }
            if (single && kind.equals("a")) {
                throw CommandSyntaxException.at(reader, start, "Only one player is allowed, but the provided selector allows more than one");
            }
            return new EntitySelector("@" + kind, single);
        }
        String name = reader.readUnquotedString();
        if (name.isEmpty()) throw CommandSyntaxException.at(reader, start, "Invalid name or UUID");
        return new EntitySelector(name, single);
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        // Only online player names are suggested; Minecraft also offers the selectors.
        if (context.getSource() instanceof SharedSuggestionProvider p) {
            return SharedSuggestionProvider.suggest(p.getOnlinePlayerNames(), builder);
        }
        return Suggestions.empty();
    }
}
