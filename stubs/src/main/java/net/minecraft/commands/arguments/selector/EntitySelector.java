// Stand-in for Minecraft's EntitySelector: a player's name or @s, @p, @a, @r, found when the command runs.
package net.minecraft.commands.arguments.selector;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public class EntitySelector {
    private final String text;
    private final boolean single;

    public EntitySelector(String text, boolean single) {
        this.text = text;
        this.single = single;
    }

    public List<ServerPlayer> findPlayers(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> all = source.getServer().getPlayerList().getPlayers();
        List<ServerPlayer> out = new ArrayList<>();
        switch (text) {
            case "@s" -> {
                if (source.getEntity() instanceof ServerPlayer p) out.add(p);
            }
            case "@p" -> all.stream().min(Comparator.comparingDouble(p -> p.position().distanceToSqr(source.getPosition())))
                    .ifPresent(out::add);
            case "@r" -> {
                if (!all.isEmpty()) out.add(all.get(source.getLevel().getRandom().nextInt(all.size())));
            }
            case "@a" -> out.addAll(all);
            default -> {
                // Only a name is looked up here; Minecraft also finds a player by UUID.
                ServerPlayer p = source.getServer().getPlayerList().getPlayerByName(text);
                if (p != null) out.add(p);
            }
        }
        if (out.isEmpty()) throw new CommandSyntaxException(new LiteralMessage("No player was found"));
        if (single && out.size() > 1) throw new CommandSyntaxException(new LiteralMessage("Only one player is allowed, but the provided selector allows more than one"));
        return out;
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        return findPlayers(source).get(0);
    }
}
