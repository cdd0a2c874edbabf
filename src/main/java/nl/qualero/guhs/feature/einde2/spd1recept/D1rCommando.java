/*
 * Registers the d1recept dev command tree, which sets up and inspects sponsguh-deel 1 for the
 * calling player: play a scene, jump to the sneak or drum game, finish the running game, or print
 * the state. Every handler needs a player source, because getPlayerOrException throws for any
 * other source. The two jumps follow one order: set the story step with SpVerhaalDev, call
 * E2SpD1Recept.vergeet, set the flags on the line, and only then place the player at a marker with
 * zetOp. Success returns 1 and a refusal returns 0, but the jumps return 1 even when placing
 * fails.
 */
package nl.qualero.guhs.feature.einde2.spd1recept;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.feature.einde2.spverhaal.SpCommando;
import nl.qualero.guhs.feature.einde2.spverhaal.SpVerhaalDev;
import nl.qualero.guhs.feature.verhaal.Cutscenes;
import nl.qualero.guhs.feature.verhaal.Verhaallijn;

/**
 * Dev-commando's voor sponsguh-deel 1, alleen in dev-modus.
 *
 * <pre>
 * d1recept scene &lt;naam&gt;    // speelt een scene af
 * d1recept spel sluipen     // naar stap 8, bij sluip_start
 * d1recept spel trommel     // naar stap 10, achter je trommel
 * d1recept goal             // het lopende spel gehaald
 * d1recept stand            // stap, vlaggen en voortgang
 * </pre>
 */
final class D1rCommando {

    private D1rCommando() {
    }

    static void register(RegisterCommandsEvent event) {
        // Outside dev mode no d1recept node is registered at all, so the command does not exist
        // rather than being refused.
        if (!SpCommando.dev()) {
            return;
        }
        // Suggestions come from the keys of D1rScenes.ALLE, and word() takes one unquoted word, so
        // a scene key must have that form to be typed.
        SpCommando.groep(event, Commands.literal("d1recept")
                .then(Commands.literal("scene")
                        .then(Commands.argument("naam", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                        D1rScenes.ALLE.keySet(), b))
                                .executes(c -> scene(c.getSource(),
                                        StringArgumentType.getString(c, "naam")))))
                .then(Commands.literal("spel")
                        .then(Commands.literal("sluipen").executes(c -> sluipen(c.getSource())))
                        .then(Commands.literal("trommel").executes(c -> trommel(c.getSource()))))
                .then(Commands.literal("goal").executes(c -> goal(c.getSource())))
                .then(Commands.literal("stand").executes(c -> stand(c.getSource()))));
    }

    private static int scene(CommandSourceStack src, String naam) throws CommandSyntaxException {
        ServerPlayer p = src.getPlayerOrException();
        D1rScenes.Scene s = D1rScenes.ALLE.get(naam);
        // An unknown name fails with the full list of keys and returns 0.
        if (s == null) {
            src.sendFailure(Component.literal("d1recept: no scene " + naam
                    + " (" + D1rScenes.ALLE.keySet() + ")"));
            return 0;
        }
        // Cutscenes.vergeet runs for this scene id before every D1rScenes.speel call.
        Cutscenes.vergeet(p, s.id());
        boolean ok = D1rScenes.speel(p, s, null);
        // duur() is in ticks, and integer division by 20 gives whole seconds, e.g. 910 ticks shows
        // as 45 s.
        src.sendSuccess(() -> Component.literal("d1recept: " + s.id()
                + (ok ? " plays (" + s.cutscene().duur() / 20 + " s)" : " could not start")), false);
        return ok ? 1 : 0;
    }

    private static int sluipen(CommandSourceStack src) throws CommandSyntaxException {
        ServerPlayer p = src.getPlayerOrException();
        // Step 8 with uitleg and kloon on and recept off is the flag set this command puts in
        // place before the sneak.
        SpVerhaalDev.zetTot(p, "sponsguh_recept", 8);
        E2SpD1Recept.vergeet(p);
        Verhaallijn l = E2SpD1Recept.lijn();
        l.vlag(p, "sp_d1_recept_uitleg", true);
        l.vlag(p, "sp_d1_recept_kloon", true);
        l.vlag(p, "sp_d1_recept_recept", false);
        // When zetOp fails, the message only mentions that Bikinibodem is not known yet, and the
        // command still returns 1.
        boolean ok = E2SpD1Recept.zetOp(p, "sluip_start", 0, 0, 0, -90);
        src.sendSuccess(() -> Component.literal("d1recept: step 8, the sneak"
                + (ok ? " (at sluip_start)" : " (Bikinibodem not known yet)")), false);
        return 1;
    }

    private static int trommel(CommandSourceStack src) throws CommandSyntaxException {
        ServerPlayer p = src.getPlayerOrException();
        SpVerhaalDev.zetTot(p, "sponsguh_recept", 10);
        E2SpD1Recept.vergeet(p);
        // Only gewonnen is cleared here, and the other part-1 flags keep their values.
        E2SpD1Recept.lijn().vlag(p, "sp_d1_recept_gewonnen", false);
        boolean ok = E2SpD1Recept.zetOp(p, "d1r_trommel_speler", 0, 0, 0, 0);
        src.sendSuccess(() -> Component.literal("d1recept: step 10, the drum"
                + (ok ? " (behind your drum)" : " (Bikinibodem not known yet)")), false);
        return 1;
    }

    private static int goal(CommandSourceStack src) throws CommandSyntaxException {
        ServerPlayer p = src.getPlayerOrException();
        // The sneak is checked first, so if both games report bezig, only the sneak is handled.
        if (Sluipen.bezig(p)) {
            // For the sneak, goal does not end the game: it moves the player to the receptkluis
            // marker.
            boolean ok = E2SpD1Recept.zetOp(p, "receptkluis", -1, -1, 0, -90);
            src.sendSuccess(() -> Component.literal("d1recept: at the safe"
                    + (ok ? "" : " (not known)")), false);
            return 1;
        }
        if (Trommel.bezig(p)) {
            Trommel.stop(p);
            // The drum is stopped first and then counted as won with 16, the number of bubbles in
            // a round.
            E2SpD1Recept.trommelGewonnen(p, 16);
            src.sendSuccess(() -> Component.literal("d1recept: the drum game is won"), false);
            return 1;
        }
        src.sendFailure(Component.literal("d1recept: no minigame runs (spel sluipen / spel trommel)"));
        return 0;
    }

    private static int stand(CommandSourceStack src) throws CommandSyntaxException {
        ServerPlayer p = src.getPlayerOrException();
        Verhaallijn l = E2SpD1Recept.lijn();
        Sluipen.Voortgang v = Sluipen.van(p);
        Trommel.Ronde r = Trommel.ronde(p);
        // rust is shown 1-based against the number of rest points, e.g. rust 0 with three points
        // prints rest 1/3, and a section is left out when its game has no state (null).
        String uit = "d1recept: step " + l.stap(p) + " (" + l.sleutel(p) + ")"
                + " uitleg=" + l.vlag(p, "sp_d1_recept_uitleg")
                + " kloon=" + l.vlag(p, "sp_d1_recept_kloon")
                + " recept=" + l.vlag(p, "sp_d1_recept_recept")
                + " gewonnen=" + l.vlag(p, "sp_d1_recept_gewonnen")
                + (v == null ? "" : " | sneak: rest " + (v.rust + 1) + "/"
                        + Sluipen.RUSTPUNTEN.size() + ", seen " + v.gezien)
                + (r == null ? "" : " | drum: hits " + r.hits + "/10"
                        + ", bubbles " + r.geweest() + "/16")
                + " | actors " + D1rActeurs.alle(p).size();
        src.sendSuccess(() -> Component.literal(uit), false);
        return 1;
    }

}
