/*
 * Registers the player command /emote and an operator-only /hud tree, then turns each command into
 * a server action. /emote and /hud emote share the NAMEN suggestions and the emote helper. That
 * helper handles "stop" itself, looks up every other name through Emote.van, and reports an
 * unknown name as a failure. /hud bewerker sends an OpenBewerker packet to the caller. /hud party
 * nep hands a member count and a duration to PartyFrames.nep, and with no arguments uses 4 members
 * for 300 seconds.
 */
package nl.qualero.guhs.feature.vadsrijk.hud;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;

final class UHudCommando {
    /** Suggesties: alle emote-namen plus "stop". */
    private static final SuggestionProvider<CommandSourceStack> NAMEN = (c, b) -> {
        var l = new ArrayList<String>();
        for (Emote e : Emote.values()) l.add(e.id);
        l.add("stop");
        return SharedSuggestionProvider.suggest(l, b);
    };

    private UHudCommando() {}

    /**
     * Runs once per RegisterCommandsEvent. /emote needs no permission, while every /hud branch
     * sits under the permission check below.
     */
    static void register(RegisterCommandsEvent ev) {
        ev.getDispatcher().register(Commands.literal("emote")
                .then(Commands.argument("naam", StringArgumentType.word()).suggests(NAMEN)
                        .executes(c -> emote(c, c.getSource().getPlayerOrException()))));

        // The requires on the root literal gates the whole tree, so a player below gamemaster
        // level can neither see nor run any /hud subcommand.
        var k = Commands.literal("hud").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
        // Opent de hud-bewerker op de client.
        k.then(Commands.literal("bewerker").executes(c -> {
            // getPlayerOrException throws when the source is not a player, for example the
            // console, and Brigadier reports that as a command error.
            PacketDistributor.sendToPlayer(
                    c.getSource().getPlayerOrException(), new UHudPayloads.OpenBewerker());
            return 1;
        }));
        // `/hud party nep [aantal] [seconden]` toont nep-party-frames; aantal 0 zet ze uit.
        k.then(Commands.literal("party")
                .then(Commands.literal("nep")
                        .executes(c -> nep(c, 4, 300))
                        .then(Commands.argument("aantal", IntegerArgumentType.integer(0, 4))
                                .executes(c -> nep(c, IntegerArgumentType.getInteger(c, "aantal"), 300))
                                .then(Commands.argument("seconden", IntegerArgumentType.integer(5, 3600))
                                        .executes(c -> nep(c, IntegerArgumentType.getInteger(c, "aantal"),
                                                IntegerArgumentType.getInteger(c, "seconden")))))));
        // Een emote laten spelen door jezelf of door een andere speler.
        k.then(Commands.literal("emote")
                .then(Commands.argument("naam", StringArgumentType.word()).suggests(NAMEN)
                        .executes(c -> emote(c, c.getSource().getPlayerOrException()))
                        .then(Commands.argument("speler", EntityArgument.player())
                                .executes(c -> emote(c, EntityArgument.getPlayer(c, "speler"))))));
        // The /hud subcommands must all be attached to k before this call, because the tree is
        // passed through VadsrijkCommando.wortel and the result is what gets registered.
        ev.getDispatcher().register(VadsrijkCommando.wortel(k));
    }

    /**
     * p is the caller for /emote and for /hud emote without a player, or the named target
     * otherwise.
     */
    private static int emote(CommandContext<CommandSourceStack> c, ServerPlayer p) {
        String naam = StringArgumentType.getString(c, "naam");
        // "stop" is checked before the Emote lookup, so it stops the player's emote even though it
        // is not looked up as an emote name.
        if ("stop".equals(naam)) {
            Emotes.stop(p);
            return 1;
        }
        Emote e = Emote.van(naam);
        if (e == null) {
            // The unknown name is passed as the translation argument; returning 0 tells Brigadier
            // the command did nothing.
            c.getSource().sendFailure(Component.translatable("vadsrijk.uhud.emote.onbekend", naam));
            return 0;
        }
        Emotes.speel(p, e, true);
        return 1;
    }

    /**
     * With aantal 3 and sec 60 the reply is "Nep-party: 3 leden, 60 s."; with aantal 0 it is
     * "Nep-party uit." whatever sec is. Passing false to sendSuccess keeps the reply from being
     * broadcast to other operators.
     */
    private static int nep(CommandContext<CommandSourceStack> c, int aantal, int sec)
            throws CommandSyntaxException {
        var p = c.getSource().getPlayerOrException();
        PartyFrames.nep(p, aantal, sec);
        c.getSource().sendSuccess(() -> Component.literal(aantal <= 0 ? "Nep-party uit."
                : "Nep-party: " + aantal + " leden, " + sec + " s."), false);
        return 1;
    }
}
