/*
 * Builds the operator-only /guhs droom command tree and maps each subcommand to a call on the
 * dream parts: travelling, waking, showing or editing progress, restamping islands and toggling
 * the bedtime rule. Every handler except opnieuw and bedtijd needs a player source, since
 * getPlayerOrException throws a CommandSyntaxException for the console. Handlers return 1 on
 * success and 0 on failure as Brigadier counts. A successful zet or reset ends in toon, so the
 * caller sees the updated line.
 */
package nl.qualero.guhs.feature.dromen;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.feature.blub.BlubSnoes;

/** `/guhs droom …`: ga er heen, controleer voortgang, en beheer het eilandenpark. */
public final class DroomCommando {

    /**
     * The requires check on droom guards every subcommand below it. A bare ga uses "plein", and ga
     * <eiland> suggests the names in DroomEilanden.ALLE. zet suggests each Stukje id plus finale,
     * snoes and alles.
     */
    static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("guhs")
                .then(Commands.literal("droom").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.literal("ga")
                                .executes(c -> ga(c.getSource(), "plein"))
                                .then(Commands.argument("eiland", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.suggest(DroomEilanden.ALLE, b))
                                        .executes(c -> ga(c.getSource(), StringArgumentType.getString(c, "eiland")))))
                        .then(Commands.literal("wakker").executes(c -> wakker(c.getSource())))
                        .then(Commands.literal("voortgang")
                                .executes(c -> toon(c.getSource()))
                                .then(Commands.literal("zet")
                                        .then(Commands.argument("wat", StringArgumentType.word())
                                                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                                        java.util.stream.Stream.concat(
                                                                java.util.Arrays.stream(DroomVoortgang.Stukje.values()).map(DroomVoortgang.Stukje::id),
                                                                java.util.stream.Stream.of("finale", "snoes", "alles")), b))
                                                .executes(c -> zet(c.getSource(), StringArgumentType.getString(c, "wat")))))
                                .then(Commands.literal("reset").executes(c -> reset(c.getSource()))))
                        .then(Commands.literal("eilanden")
                                .then(Commands.literal("opnieuw").executes(c -> opnieuw(c.getSource()))))
                        .then(Commands.literal("bedtijd")
                                .then(Commands.literal("aan").executes(c -> bedtijd(c.getSource(), true)))
                                .then(Commands.literal("uit").executes(c -> bedtijd(c.getSource(), false))))));
    }

    private static int ga(CommandSourceStack source, String eiland) throws CommandSyntaxException {
        ServerPlayer p = source.getPlayerOrException();
        // The name is checked before any travel, so a typo never moves the player, and the failure
        // lists the valid names. The bare ga passes "plein", which must be in ALLE for that form
        // to work.
        if (!DroomEilanden.ALLE.contains(eiland)) {
            source.sendFailure(Component.literal("Onbekend eiland: " + eiland + " (" + String.join(", ", DroomEilanden.ALLE) + ")"));
            return 0;
        }
        // al in de droom? Dan nemen we die ene route en is dit een zweef, geen herstart.
        if (DroomReis.inDroom(p)) {
            DroomReis.zweef(p, eiland);
            return 1;
        }
        // Outside the dream, naarDroom's boolean decides the count.
        return DroomReis.naarDroom(p, eiland) ? 1 : 0;
    }

    private static int wakker(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer p = source.getPlayerOrException();
        // A false result from DroomReis.wakker is reported as not dreaming.
        if (!DroomReis.wakker(p)) {
            source.sendFailure(Component.literal("Je droomt niet, njeg."));
            return 0;
        }
        return 1;
    }

    private static int toon(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer p = source.getPlayerOrException();
        // Builds one line with each Stukje id followed by a check if owned or a dot if not, then
        // the finale and Snoes flags. For pieces a (owned) and b it reads "Droomvoortgang: a ✔ b ·
        // | finale · | snoes geholpen ·".
        StringBuilder s = new StringBuilder("Droomvoortgang: ");
        for (DroomVoortgang.Stukje st : DroomVoortgang.Stukje.values()) {
            s.append(st.id()).append(DroomVoortgang.heeft(p, st) ? " ✔ " : " · ");
        }
        s.append("| finale ").append(DroomVoortgang.finaleKlaar(p) ? "✔" : "·");
        s.append(" | snoes geholpen ").append(BlubSnoes.heeft(p) ? "✔" : "·");
        // Sent only to the caller, not broadcast.
        source.sendSuccess(() -> Component.literal(s.toString()), false);
        return 1;
    }

    private static int zet(CommandSourceStack source, String wat) throws CommandSyntaxException {
        ServerPlayer p = source.getPlayerOrException();
        // The fixed words are tried before Stukje.van, so they win over any piece id. "alles"
        // grants every Stukje but leaves finale and Snoes untouched.
        switch (wat) {
            case "finale" -> DroomVoortgang.zetFinale(p);
            case "snoes" -> DroomVoortgang.snoesGeholpen(p);
            case "alles" -> {
                for (DroomVoortgang.Stukje st : DroomVoortgang.Stukje.values()) DroomVoortgang.geef(p, st);
            }
            default -> {
                // null means an unknown id, so the handler returns 0 without showing progress.
                DroomVoortgang.Stukje st = DroomVoortgang.Stukje.van(wat);
                if (st == null) {
                    source.sendFailure(Component.literal("Onbekend: " + wat));
                    return 0;
                }
                DroomVoortgang.geef(p, st);
            }
        }
        return toon(source);
    }

    private static int reset(CommandSourceStack source) throws CommandSyntaxException {
        // Acts on the caller only, since there is no target argument.
        DroomVoortgang.reset(source.getPlayerOrException());
        return toon(source);
    }

    /** Alle droomeilanden opnieuw stempelen. */
    private static int opnieuw(CommandSourceStack source) {
        // getLevel gives null when the server has no level under the dream key, which is reported
        // instead of restamping.
        var level = source.getServer().getLevel(DromenFeature.DIM);
        if (level == null) {
            source.sendFailure(Component.literal("Guhdromenland bestaat niet in deze wereld."));
            return 0;
        }
        DroomEilanden.opnieuw(level);
        source.sendSuccess(() -> Component.literal("Alle droomeilanden opnieuw gestempeld."), true);
        return 1;
    }

    /** Zet de "altijd instoppen"-regel aan of uit. */
    private static int bedtijd(CommandSourceStack source, boolean aan) {
        // The flag is static in DroomSlapen, so the choice applies to all players at once, and the
        // message is broadcast to operators.
        DroomSlapen.altijd = aan;
        source.sendSuccess(() -> Component.literal("Instoppen kan nu "
                + (aan ? "altijd" : "alleen 's avonds en 's nachts") + "."), true);
        return 1;
    }

    private DroomCommando() {}
}
