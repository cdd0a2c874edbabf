package nl.qualero.guhs.feature.einde2.verhaal;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.feature.einde2.Einde2Ids;
import nl.qualero.guhs.feature.einde2.geestenwereld.Geestenwereld;
import nl.qualero.guhs.feature.einde2.geestspel.GeestToegang;
import nl.qualero.guhs.feature.einde2.zij.Krachten;
import nl.qualero.guhs.feature.verhaal.Sluiers;
import nl.qualero.guhs.feature.verhaal.Verhaallijn;
import nl.qualero.guhs.feature.verhaal.Verhaallijnen;

/**
 * {@code /guhs einde2 verhaal} — dev-gereedschap voor de Guhvatar-verhaallijnen, alleen buiten productie
 * en voor gamemasters.
 */
public final class E2VerhaalCommando {
    private E2VerhaalCommando() {
    }

    /** De ingebouwde lijnen, voor de suggesties. */
    public static final List<String> LIJNEN = List.of(
            E2Verhaal.LUCHT, E2Verhaal.WATER, E2Verhaal.AARDE, E2Verhaal.VUUR, E2Verhaal.FINALE,
            "omashguh", "westelijke_luchttempel", "vuurtempel_roku", "kyoshi_dorp",
            "bibliotheek_wan_shi_guh", "leeuwschildpad", "mika_kok", "vetbootje", "geest_witte_lotus",
            "geest_lantaarns", "geest_hei_bai", "geest_koh", "geest_chakra", "geest_verschijningen", "geest_wan",
            "leegtewalvis", "werktuigguh", "vredesballon");

    /**
     * Only the einde2 node carries the gamemaster permission check, and every verhaal subcommand
     * below it inherits that check.
     */
    static void register(RegisterCommandsEvent register) {
        // In production the event is ignored, so none of these nodes exist there.
        if (FMLEnvironment.isProduction()) return;
        // Brigadier merges literal nodes with the same name, so this adds children under an
        // existing guhs root instead of replacing it. The zet step argument accepts only integers
        // of 0 or more.
        register.getDispatcher().register(Commands.literal("guhs")
                .then(Commands.literal("einde2")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.literal("verhaal")
                                .then(Commands.literal("stand").executes(c -> stand(c.getSource())))
                                .then(Commands.literal("zet")
                                        .then(lijn().then(Commands.argument("stap", IntegerArgumentType.integer(0))
                                                .executes(c -> zet(c.getSource(), StringArgumentType.getString(c, "lijn"),
                                                        IntegerArgumentType.getInteger(c, "stap"))))))
                                .then(Commands.literal("vlag")
                                        .then(lijn().then(Commands.argument("naam", StringArgumentType.word())
                                                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                                        List.of(E2Verhaal.V_GELEERD, E2Verhaal.V_GEEST,
                                                                E2Verhaal.V_ZUKA_TEAM, E2Verhaal.V_WITTE_LOTUS), b))
                                                .then(Commands.literal("aan").executes(c -> vlag(c.getSource(),
                                                        StringArgumentType.getString(c, "lijn"),
                                                        StringArgumentType.getString(c, "naam"), true)))
                                                .then(Commands.literal("uit").executes(c -> vlag(c.getSource(),
                                                        StringArgumentType.getString(c, "lijn"),
                                                        StringArgumentType.getString(c, "naam"), false))))))
                                .then(Commands.literal("wis")
                                        .then(Commands.argument("lijn", StringArgumentType.word())
                                                .suggests((c, b) -> SharedSuggestionProvider.suggest(metAlles(), b))
                                                .executes(c -> wis(c.getSource(),
                                                        StringArgumentType.getString(c, "lijn")))))
                                .then(Commands.literal("kracht")
                                        .then(Commands.argument("id", StringArgumentType.word())
                                                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                                        Krachten.alle().stream().map(Krachten.Kracht::id), b))
                                                .executes(c -> kracht(c.getSource(),
                                                        StringArgumentType.getString(c, "id")))))
                                .then(Commands.literal("open")
                                        .then(Commands.argument("waar", StringArgumentType.word())
                                                .suggests((c, b) -> SharedSuggestionProvider.suggest(waar(), b))
                                                .executes(c -> open(c.getSource(),
                                                        StringArgumentType.getString(c, "waar")))))
                                // hervat de huidige lijn
                                .then(Commands.literal("verder").executes(c -> E2Hervat.verder(
                                        c.getSource().getPlayerOrException()) ? 1 : 0))
                                // de huidige lijn, zijn stap en waar het hervatten heen wijst
                                .then(Commands.literal("waar").executes(c -> waarNu(c.getSource())))
                                // toon de stap-hint, voor de huidige of een gegeven lijn
                                .then(Commands.literal("hint")
                                        .executes(c -> hint(c.getSource(), null))
                                        .then(lijn().executes(c -> hint(c.getSource(),
                                                StringArgumentType.getString(c, "lijn")))))
                        )));
    }

    /**
     * Builds a fresh lijn argument for each place it is attached. Its suggestions call lijnen() at
     * suggestion time, not at registration.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> lijn() {
        return Commands.argument("lijn", StringArgumentType.word())
                .suggests((c, b) -> SharedSuggestionProvider.suggest(lijnen(), b));
    }

    /** De ingebouwde lijnen plus de geregistreerde lijnen van de groep. */
    static List<String> lijnen() {
        // Starts from the 23 built-in ids, in their fixed order.
        List<String> uit = new ArrayList<>(LIJNEN);
        for (Verhaallijn lijn : Verhaallijnen.vanGroep(E2Verhaal.GROEP)) {
            // The contains check drops duplicates. If the group registers guhvatar_lucht and one
            // new line, the result has 24 entries with the new line last.
            if (!uit.contains(lijn.id())) uit.add(lijn.id());
        }
        return uit;
    }

    /** De lijnen plus "alles", voor het wissen. */
    private static List<String> metAlles() {
        List<String> uit = new ArrayList<>(lijnen());
        // wis treats this word as every line, so it cannot name a single line there.
        uit.add("alles");
        return uit;
    }

    private static List<String> waar() {
        // Void structures come first, then spirit-world zones. open() checks zones first, so an id
        // in both lists is reported as a zone.
        List<String> uit = new ArrayList<>(Einde2Ids.LEEGTE_STRUCTUREN);
        uit.addAll(Geestenwereld.ZONES);
        return uit;
    }

    private static int stand(CommandSourceStack bron) throws CommandSyntaxException {
        ServerPlayer speler = bron.getPlayerOrException();
        // The unlocked list comes from E2Verhaal.ontgrendeld(speler), which filters
        // VERHAAL_STRUCTUREN for this player only and ignores any host.
        bron.sendSuccess(() -> Component.literal("Guhvatar: may begin " + E2Verhaal.magBeginnen(speler)
                + ", finale done " + E2Verhaal.finaleKlaar(speler)
                + ", unlocked " + E2Verhaal.ontgrendeld(speler)), false);
        for (String id : lijnen()) {
            Verhaallijn lijn = E2Verhaal.lijn(id);
            List<String> vlaggen = new ArrayList<>();
            for (String v : List.of(E2Verhaal.V_GELEERD, E2Verhaal.V_GEEST,
                    E2Verhaal.V_ZUKA_TEAM, E2Verhaal.V_WITTE_LOTUS)) {
                if (E2Verhaal.vlag(speler, id, v)) vlaggen.add(v);
            }
            // A registered line with 4 steps, standing at step 4 with geleerd set, prints "
            // guhvatar_lucht: 4/4 done [geleerd]"; the flag list uses List's bracketed toString.
            String regel = "  " + id + ": "
                    + (lijn == null ? "(not registered)"
                    : E2Verhaal.stap(speler, id) + "/" + lijn.stappen()
                    + (E2Verhaal.klaar(speler, id) ? " done" : ""))
                    + (vlaggen.isEmpty() ? "" : " " + vlaggen);
            // regel is a new local on each pass, which is what lets the supplier lambda capture
            // it. false keeps the message from being broadcast to other operators.
            bron.sendSuccess(() -> Component.literal(regel), false);
        }
        return 1;
    }

    private static int zet(CommandSourceStack bron, String lijn, int stap) throws CommandSyntaxException {
        ServerPlayer speler = bron.getPlayerOrException();
        if (E2Verhaal.lijn(lijn) == null) {
            bron.sendFailure(Component.literal("Line " + lijn + " is not registered"));
            return 0;
        }
        E2VerhaalDev.zetTot(speler, lijn, stap);
        // The echo reads the step back through E2Verhaal.stap rather than repeating the requested
        // number.
        bron.sendSuccess(() -> Component.literal(lijn + " is now at step " + E2Verhaal.stap(speler, lijn)), false);
        return 1;
    }

    private static int vlag(CommandSourceStack bron, String lijn, String naam, boolean aan) throws CommandSyntaxException {
        ServerPlayer speler = bron.getPlayerOrException();
        E2VerhaalDev.vlag(speler, lijn, naam, aan);
        bron.sendSuccess(() -> Component.literal(lijn + " flag " + naam + " = " + E2Verhaal.vlag(speler, lijn, naam)), false);
        return 1;
    }

    private static int wis(CommandSourceStack bron, String lijn) throws CommandSyntaxException {
        ServerPlayer speler = bron.getPlayerOrException();
        // alles expands to lijnen(), which covers the built-ins plus the group's lines. Any other
        // word is passed on as a single id without a check.
        List<String> welke = "alles".equals(lijn) ? lijnen() : List.of(lijn);
        for (String id : welke) E2VerhaalDev.wis(speler, id);
        bron.sendSuccess(() -> Component.literal("Wiped: " + welke), false);
        // Returns 1 whether or not anything was stored for those ids.
        return 1;
    }

    private static int kracht(CommandSourceStack bron, String id) throws CommandSyntaxException {
        ServerPlayer speler = bron.getPlayerOrException();
        // An unknown power id fails with result 0 before gebruik is ever called.
        if (Krachten.van(id) == null) {
            bron.sendFailure(Component.literal("No power " + id));
            return 0;
        }
        boolean gedaan = Krachten.gebruik(speler, id);
        bron.sendSuccess(() -> Component.literal("Power " + id + (gedaan ? ": used" : ": not now (not here, or cooling down)")), false);
        // The result is 1 only when the power actually fired, so callers that chain commands can
        // tell success from a refusal.
        return gedaan ? 1 : 0;
    }

    private static int waarNu(CommandSourceStack bron) throws CommandSyntaxException {
        ServerPlayer speler = bron.getPlayerOrException();
        Verhaallijn lijn = E2Hervat.huidig(speler);
        // A resume target is only looked up when a current line exists, so waar is null in both
        // the no-line case and the no-target case.
        E2Hervat.Plek waar = lijn == null ? null : E2Hervat.waar(speler, lijn);
        // The hint part is true when StapHint has a text for the current line and step.
        // Coordinates are cast to int, which truncates toward zero, so x = -12.7 prints as -12.
        String regel = lijn == null ? "no story line on"
                : lijn.id() + " step " + lijn.stap(speler) + " (" + lijn.sleutel(speler) + ")"
                + ", hint " + (StapHint.hint(lijn.id(), lijn.stap(speler)) != null)
                + ", resume "
                + (waar == null ? "none" : waar.soort() + " " + waar.dim().identifier() + " "
                + (waar.pos() == null ? "-"
                : (int) waar.pos().x + " " + (int) waar.pos().y + " " + (int) waar.pos().z));
        bron.sendSuccess(() -> Component.literal(regel), false);
        return 1;
    }

    private static int hint(CommandSourceStack bron, @Nullable String lijn) throws CommandSyntaxException {
        ServerPlayer speler = bron.getPlayerOrException();
        Verhaallijn foc = lijn != null ? E2Verhaal.lijn(lijn) : E2Hervat.huidig(speler);
        if (foc != null && StapHint.toon(speler, foc.id(), true)) return 1;
        // The line id and step are added only when a line was found, so the message separates "no
        // line" from "line without a hint".
        bron.sendFailure(Component.literal("no hint to show"
                + (foc == null ? "" : " for " + foc.id() + " step " + foc.stap(speler))));
        return 0;
    }

    private static int open(CommandSourceStack bron, String waar) throws CommandSyntaxException {
        ServerPlayer speler = bron.getPlayerOrException();
        // Spirit-world zones are answered from GeestToegang alone, without the structure checks
        // below.
        if (Geestenwereld.ZONES.contains(waar)) {
            bron.sendSuccess(() -> Component.literal("Geestenwereld zone " + waar + ": open "
                    + GeestToegang.zoneOpen(speler, waar)), false);
            return 1;
        }
        // Four views are shown side by side: unlocked for the player alone, open including a host,
        // the veil state from Sluiers, and the chapter from lijnVan. Because ontgrendeld defaults
        // to true for non-story ids, any unknown word reports unlocked true and chapter null.
        bron.sendSuccess(() -> Component.literal(waar + ": unlocked " + E2Verhaal.ontgrendeld(speler, waar)
                + ", open (with a host) " + E2Verhaal.open(speler, waar)
                + ", veil open " + Sluiers.open(speler, waar)
                + ", chapter " + E2Verhaal.lijnVan(waar)), false);
        return 1;
    }
}
