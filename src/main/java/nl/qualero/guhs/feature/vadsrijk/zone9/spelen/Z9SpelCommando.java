/*
 * Builds the gamemaster-only /z9spelen command tree when NeoForge fires RegisterCommandsEvent,
 * which needs init to have added the listener first. Each subcommand reads its arguments and calls
 * into Z9Spelen, Z9Dag, Z9Kast, Schaak, Z9Plek or Z9Taak, and most reply with a short literal
 * through zeg. open and dag change static fields of Z9Dag that apply to every player, while wis
 * and stop only affect the caller. The finished tree is passed through VadsrijkCommando.wortel
 * before registration.
 */
package nl.qualero.guhs.feature.vadsrijk.zone9.spelen;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9Dag;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9Plek;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9Stop;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.kern.Z9Taak;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.schaak.Schaak;

/**
 * /z9spelen: testcommando's voor gamemasters.
 *
 * <p>Spellen starten, alles open zetten, de dag verschuiven, ergens heen
 * gaan, stoppen en je eigen stand wissen.
 */
final class Z9SpelCommando {

    private Z9SpelCommando() {
    }

    static void init() {
        NeoForge.EVENT_BUS.addListener(Z9SpelCommando::register);
    }

    /**
     * Returns 1 as the command's success count; false for the logging flag keeps the reply from
     * being broadcast to other operators.
     */
    private static int zeg(CommandContext<CommandSourceStack> c, String x) {
        c.getSource().sendSuccess(() -> Component.literal(x), false);
        return 1;
    }

    private static void register(RegisterCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> z = Commands.literal("z9spelen")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));

        // Suggestions come from the names registered in Z9Spelen. A known name replies "ok" even
        // when the game itself refuses to start, because the start consumer returns nothing.
        z.then(Commands.literal("start").then(Commands.argument("spel", StringArgumentType.word())
                .suggests((c, b) -> SharedSuggestionProvider.suggest(Z9Spelen.starts().keySet(), b))
                .executes(c -> zeg(c, Z9Spelen.start(c.getSource().getPlayerOrException(),
                        StringArgumentType.getString(c, "spel")) ? "ok" : "onbekend spel"))));

        z.then(Commands.literal("open").executes(c -> {
            // A global toggle: each call flips the current value for all players.
            Z9Dag.allesOpen = !Z9Dag.allesOpen;
            return zeg(c, "alles open: " + Z9Dag.allesOpen);
        }));

        z.then(Commands.literal("dag").then(Commands.argument("n", IntegerArgumentType.integer(-400, 400)).executes(c -> {
            // Sets the offset instead of adding to it, so "dag 0" restores the real day; the reply
            // shows the resulting day.
            Z9Dag.verschuif = IntegerArgumentType.getInteger(c, "n");
            return zeg(c, "dag " + Z9Dag.dag());
        })));

        z.then(Commands.literal("pak").then(Commands.argument("n", IntegerArgumentType.integer(1, 7))
                .executes(c -> {
                    // The 1-to-7 argument is turned into a 0-based index 0 to 6; this subcommand
                    // sends no reply.
                    Z9Kast.draag(c.getSource().getPlayerOrException(),
                            IntegerArgumentType.getInteger(c, "n") - 1);
                    return 1;
                })));

        // Een schaakpuzzel op het bord zetten.
        z.then(Commands.literal("schaak").then(Commands.argument("nr", IntegerArgumentType.integer(1, 60))
                .executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    // Schaak.begin returns false when the player is too far from the board.
                    return zeg(c, Schaak.begin(p, IntegerArgumentType.getInteger(c, "nr"))
                            ? "puzzel staat" : "te ver van het bord");
                })));

        z.then(Commands.literal("naar").then(Commands.argument("plek", StringArgumentType.word())
                .suggests((c, b) -> SharedSuggestionProvider.suggest(Z9Plek.ids(), b))
                .executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    String id = StringArgumentType.getString(c, "plek");
                    // Z9Plek.van returns null for unknown ids; known places are reached with that
                    // place's own facing.
                    Vec3 v = Z9Plek.van(id);
                    if (v == null) {
                        return zeg(c, "onbekende plek");
                    }
                    Z9Taak.zetNeer(p, v, Z9Plek.yaw(id));
                    return 1;
                })));

        z.then(Commands.literal("stop").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            // Stops all running tasks with reason ZELF and then any chess game.
            Z9Taak.stopAlles(p, Z9Stop.ZELF);
            Schaak.stop(p);
            return zeg(c, "gestopt");
        }));

        // Je stand wissen, om opnieuw te spelen.
        z.then(Commands.literal("wis").executes(c -> {
            // Only the calling player's own entries are removed.
            ServerPlayer p = c.getSource().getPlayerOrException();
            // Over een kopie van de sleutels, want de map verandert onderweg.
            for (String k : List.copyOf(Z9Dag.data(p).keySet())) {
                Z9Dag.data(p).remove(k);
            }
            return zeg(c, "alles van z9spelen gewist");
        }));

        event.getDispatcher().register(VadsrijkCommando.wortel(z));
    }
}
