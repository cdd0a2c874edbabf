/*
 * Registers developer commands under a "d1start" group, and only when dev mode is on: replaying
 * one scene at its marker, showing the map story again, spawning the bubble letter at once, and
 * starting, completing or stopping the grill game. Each handler resolves the calling player,
 * checks the story step where needed, and returns 1 on success and 0 otherwise.
 */
package nl.qualero.guhs.feature.einde2.spd1start;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Rotation;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.feature.einde2.spverhaal.SpCommando;
import nl.qualero.guhs.feature.verhaal.Cutscene;
import nl.qualero.guhs.feature.verhaal.Cutscenes;
import nl.qualero.guhs.feature.verhaal.Verteller;

/**
 * Dev-commando's voor d1start: scènes, de kaart, de bubbelbrief en het grillspel.
 * Alleen geregistreerd als {@link SpCommando#dev()} aan staat.
 */
final class D1Commando {

    private D1Commando() {
    }

    static void register(RegisterCommandsEvent e) {
        // When dev mode is off nothing is registered, so the commands do not exist at all rather
        // than failing when used.
        if (!SpCommando.dev()) {
            return;
        }
        // The tree is: scene <naam> with suggestions, kaart, brief, and spel with bakken,
        // bestelling and stop.
        SpCommando.groep(e, Commands.literal("d1start")
                .then(Commands.literal("scene")
                        .then(Commands.argument("naam", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(D1Scenes.ALLE.stream()
                                        .map(D1Commando::naam), b))
                                .executes(c -> scene(c.getSource(),
                                        StringArgumentType.getString(c, "naam")))))
                .then(Commands.literal("kaart")
                        .executes(c -> {
                            ServerPlayer p = c.getSource().getPlayerOrException();
                            Verteller.vergeet(p, "einde2_sp_d1_start"); // zodat hij opnieuw getoond wordt
                            // The command result follows whatever Verteller.toon reports: 1 when
                            // it returns true, otherwise 0.
                            return Verteller.toon(p, "einde2_sp_d1_start", null) ? 1 : 0;
                        }))
                .then(Commands.literal("brief")
                        .executes(c -> {
                            ServerPlayer p = c.getSource().getPlayerOrException();
                            // Bubbelbrief.mag also requires step 0, so at any other step the
                            // bubble would be removed again on the next tick; the failure text
                            // names the command that resets the step.
                            if (E2SpD1Start.stap(p) != 0) {
                                c.getSource().sendFailure(Component.literal(
                                        "d1start: not at step 0 (/guhs einde2 sponsguh ga sponsguh_recept 0)"));
                                return 0;
                            }
                            // Setting the wait start to now minus WACHT means that if zetNu cannot
                            // build the entities, Bubbelbrief.tick still tries again on the next
                            // tick instead of waiting another 200 ticks.
                            Bubbelbrief.nu(p); // wachttijd overslaan
                            boolean ok = Bubbelbrief.zetNu(p);
                            c.getSource().sendSuccess(() -> Component.literal(
                                    "d1start: bubble " + (ok ? "here" : "could not be made")), false);
                            return ok ? 1 : 0;
                        }))
                .then(Commands.literal("spel")
                        .then(Commands.literal("bakken")
                                .executes(c -> {
                                    ServerPlayer p = c.getSource().getPlayerOrException();
                                    // The grill game belongs to step 4; other steps are refused
                                    // with the command that sets it.
                                    if (E2SpD1Start.stap(p) != 4) {
                                        c.getSource().sendFailure(Component.literal(
                                                "d1start: not at step 4 (/guhs einde2 sponsguh ga sponsguh_recept 4)"));
                                        return 0;
                                    }
                                    // speler eerst naar de grill
                                    E2SpD1Start.zetNaar(p, "grill_speler", 180);
                                    // Start runs after the teleport and returns 1 either way; only
                                    // the message, read from Bakken.bezig, tells whether the game
                                    // is actually on.
                                    Bakken.start(p);
                                    c.getSource().sendSuccess(() -> Component.literal(
                                            "d1start: grill game " + (Bakken.bezig(p)
                                                    ? "on" : "NOT started (place unknown?)")), false);
                                    return 1;
                                }))
                        .then(Commands.literal("bestelling")
                                .executes(c -> {
                                    ServerPlayer p = c.getSource().getPlayerOrException();
                                    // A false result is reported as "no game on" and gives 0.
                                    boolean ok = Bakken.maakBestelling(p);
                                    c.getSource().sendSuccess(() -> Component.literal(
                                            "d1start: " + (ok ? "order done" : "no game on")), false);
                                    return ok ? 1 : 0;
                                }))
                        .then(Commands.literal("stop")
                                .executes(c -> {
                                    // Stop always returns 1.
                                    Bakken.stop(c.getSource().getPlayerOrException());
                                    return 1;
                                }))));
    }

    private static String naam(Cutscene s) {
        // Strips the shared id prefix, so "einde2_sp_d1_start_welkom" becomes "welkom"; every id
        // in D1Scenes.ALLE must start with that prefix, or substring cuts at the wrong place or
        // throws on a shorter id.
        return s.id().substring("einde2_sp_d1_start_".length());
    }

    /** De plek-marker voor een scène, of {@code null} om de plek van de speler te nemen. */
    private static String anker(String naam) {
        // Both "bakken_uitleg" and "bakken_klaar" share the grill marker; any name not listed
        // gives null.
        return switch (naam) {
            case "aankomst" -> "aankomst_speler";
            case "welkom" -> "bubbel_onder";
            case "sollicitatie" -> "krabguh";
            case "bakken_uitleg", "bakken_klaar" -> "grill_speler";
            default -> null;
        };
    }

    private static int scene(CommandSourceStack src, String naam) throws CommandSyntaxException {
        ServerPlayer p = src.getPlayerOrException();
        // Matches on the short name from naam, taking the first scene that fits.
        Cutscene s = D1Scenes.ALLE.stream().filter(x -> naam(x).equals(naam)).findFirst().orElse(null);
        if (s == null) {
            src.sendFailure(Component.literal(
                    "d1start: no scene " + naam + " (" + D1Scenes.ALLE.stream().map(D1Commando::naam).toList() + ")"));
            return 0;
        }
        // Eerst de speler naar het anker zetten, daarna de scène starten.
        String marker = anker(naam);
        BlockPos anker;
        if (marker == null) {
            anker = p.blockPosition();
        } else {
            // The marker is looked up in the guheinde level and the player is teleported there
            // with their current yaw; the command fails if the spot is unknown or the teleport
            // does not succeed.
            ServerLevel g = E2SpD1Start.guheinde(p.level().getServer());
            anker = E2SpD1Start.plek(g, marker);
            if (anker == null || !E2SpD1Start.zetNaar(p, marker, p.getYRot())) {
                src.sendFailure(Component.literal("d1start: Bikinibodem's spot is not known yet (try again in a moment)"));
                return 0;
            }
        }
        Cutscenes.vergeet(p, s.id()); // zodat de scène opnieuw kan spelen
        // Unlike Bubbelbrief.pop, no end callback is given, so the story step is not advanced when
        // the scene ends.
        boolean ok = Cutscenes.speel(p, s, anker, Rotation.NONE, null);
        src.sendSuccess(() -> Component.literal("d1start: scene " + naam
                + (ok ? " playing (" + s.duur() / 20.0 + " s without the clicks)" : " could not start")), false);
        return ok ? 1 : 0;
    }
}
