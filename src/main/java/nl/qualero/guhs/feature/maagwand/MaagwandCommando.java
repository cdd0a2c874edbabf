/*
 * Registers a gamemaster-only /guhs maagwand command tree that shows, resets or sets the calling
 * player's stomach layer and counter. The reset, laag and teller branches all go through zet,
 * which stores the values with Maagwand.zet (clamped, synced to the client, advancements granted)
 * and then replies through info. Every branch needs a player as source, because
 * getPlayerOrException throws a CommandSyntaxException otherwise.
 */
package nl.qualero.guhs.feature.maagwand;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Testcommando's voor de maagwand, alleen voor gamemasters.
 */
final class MaagwandCommando {

    private MaagwandCommando() {}

    static void register(RegisterCommandsEvent event) {
        // The permission check sits on the maagwand literal, so it guards every branch below it.
        // Brigadier keeps laag within 1..5. Teller only has a lower bound of 0, so a value at or
        // above the goal stays stored until the next training food lifts the layer.
        event.getDispatcher().register(Commands.literal("guhs")
                .then(Commands.literal("maagwand")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.literal("info").executes(c -> info(c.getSource())))
                        .then(Commands.literal("reset").executes(c -> zet(c.getSource(), Maagwand.MIN, 0)))
                        .then(Commands.literal("laag")
                                .then(Commands.argument("laag", IntegerArgumentType.integer(Maagwand.MIN, Maagwand.MAX))
                                        .executes(c -> zet(c.getSource(),
                                                IntegerArgumentType.getInteger(c, "laag"), 0))))
                        .then(Commands.literal("teller")
                                .then(Commands.argument("teller", IntegerArgumentType.integer(0))
                                        .executes(c -> {
                                            // Reads the current layer first so that only the
                                            // counter changes; at layer 3, "teller 10" writes
                                            // layer 3 with counter 10.
                                            ServerPlayer p = c.getSource().getPlayerOrException();
                                            return zet(c.getSource(), Maagwand.laag(p),
                                                    IntegerArgumentType.getInteger(c, "teller"));
                                        })))));
    }

    private static int zet(CommandSourceStack source, int laag, int teller) throws CommandSyntaxException {
        Maagwand.zet(source.getPlayerOrException(), laag, teller);
        return info(source);
    }

    /**
     * The layer, 1 to 5, is the command's result value, and false keeps the message from being
     * broadcast to other operators.
     */
    private static int info(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer p = source.getPlayerOrException();
        int laag = Maagwand.laag(p);
        source.sendSuccess(() -> Component.literal("Maagwand: laag " + laag + ", teller " + Maagwand.teller(p)), false);
        return laag;
    }
}
