/*
 * Registers a gamemaster-only `/guhs einde2 geestspel` command tree, which is skipped entirely in
 * production, with four subcommands: `ga` jumps the calling player to a named point of the spirit
 * game, `scene` replays a cutscene, `wis` erases progress and `stand` prints it. `ga` builds each
 * point in the same order: it forces a base storyline through `geest`, `lotus` or `verhaal`, then
 * clears and sets the relevant line's step and flags, then teleports through `naar`, and finally
 * calls `VerhaalSync.sync`. Those base helpers call `standIns` first, so the five guhvatar lines
 * exist before `E2VerhaalDev` writes to them. Every subcommand needs a player as source; any other
 * source makes `getPlayerOrException` throw a `CommandSyntaxException`.
 */
package nl.qualero.guhs.feature.einde2.geestspel;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.feature.einde2.geestenwereld.Geestenwereld;
import nl.qualero.guhs.feature.einde2.verhaal.E2VerhaalDev;
import nl.qualero.guhs.feature.verhaal.Cutscenes;
import nl.qualero.guhs.feature.verhaal.VerhaalSync;
import nl.qualero.guhs.feature.verhaal.Verhaallijn;
import nl.qualero.guhs.feature.verhaal.Verhaallijnen;
import nl.qualero.guhs.quest.GuhQuests;

/**
 * Dev-commando's om het geestspel te testen: naar een stap springen, scenes spelen,
 * alles wissen en de stand tonen. Niet geregistreerd in productie.
 */
public final class GeestSpelCommando {
    /**
     * Only feeds tab completion and the failure message; `StringArgumentType.word()` accepts any
     * word, so an unlisted name still reaches `ga` and falls into its default branch, and each
     * name here has its own case there.
     */
    public static final List<String> STAPPEN = List.of("binnen", "lotus", "hof", "bumi", "pakguh",
        "piandao", "jeong_jeong", "miroh", "leden", "voetstukken", "reiger", "archief",
        "lantaarns", "lantaarns_7", "hei_bai", "eikel", "koh", "chakra", "chakra_7",
        "zicht_reiger", "zicht_vosje", "zicht_koh", "maannacht", "geestentij", "klok",
        "voetstappen", "spiegel", "moeras", "wan_glimp", "pad_8", "wan", "snelreis",
        "kussen", "bloei", "alles");
    /**
     * Short scene names: `scene` prefixes them with `einde2_geest_spel_` before lookup, and a
     * typed name missing from this list still works if `GeestScenes` knows the full id.
     */
    public static final List<String> SCENES = List.of("reiger", "wan", "hei_bai_bloei",
        "geestenklok", "maannacht", "pakguh_uitleg");
    private GeestSpelCommando() {
    }

    /**
     * The `requires` check sits on the `einde2` node, so every `geestspel` subcommand needs
     * gamemaster permission, while the bare `guhs` literal has no check of its own.
     */
    static void register(final RegisterCommandsEvent event) {
        if (FMLEnvironment.isProduction()) return;
        event.getDispatcher().register(Commands.literal("guhs").then(Commands.literal("einde2")
            .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
            .then(Commands.literal("geestspel")
                .then(Commands.literal("ga").then(Commands.argument("stap", StringArgumentType.word())
                    .suggests((c, b) -> SharedSuggestionProvider.suggest(STAPPEN, b))
                    .executes(c -> ga(c.getSource(), StringArgumentType.getString(c, "stap")))))
                .then(Commands.literal("scene").then(Commands.argument("naam", StringArgumentType.word())
                    .suggests((c, b) -> SharedSuggestionProvider.suggest(SCENES, b))
                    .executes(c -> scene(c.getSource(), StringArgumentType.getString(c, "naam")))))
                .then(Commands.literal("wis").executes(c -> wis(c.getSource())))
                .then(Commands.literal("stand").executes(c -> stand(c.getSource()))))));
    }

    /** Registreert stand-ins voor ontbrekende verhaallijnen; bestaande blijven staan. */
    static void standIns() {
        // A line is registered with one step under `guheinde` only when `Verhaallijnen.van` finds
        // nothing, so repeated calls register nothing twice.
        for (final String l : List.of("guhvatar_lucht", "guhvatar_water", "guhvatar_aarde",
            "guhvatar_vuur", "guhvatar_finale"))
            if (Verhaallijnen.van(l) == null)
                Verhaallijn.maak(l, "guheinde").stappen(1).registreer();
    }

    /**
     * Puts `guhvatar_water` at step 0 with its `geest` flag; the steps that start inside the
     * spirit world (`binnen`, `zicht_*`, `maannacht`, `geestentij`, `wan_glimp`) use this as their
     * base.
     */
    static void geest(final ServerPlayer p) {
        standIns();
        E2VerhaalDev.zetTot(p, "guhvatar_water", 0);
        E2VerhaalDev.vlag(p, "guhvatar_water", "geest", true);
    }

    /**
     * Base for the White Lotus steps from `lotus` through `archief`: the finale is set with its
     * `witte_lotus` flag but, unlike `verhaal`, not completed.
     */
    static void lotus(final ServerPlayer p) {
        standIns();
        E2VerhaalDev.zetTot(p, "guhvatar_finale", 0);
        E2VerhaalDev.vlag(p, "guhvatar_finale", "witte_lotus", true);
    }

    /** Zet de finale met witte lotus en rondt haar af. */
    static void verhaal(final ServerPlayer p) {
        standIns();
        E2VerhaalDev.zetTot(p, "guhvatar_finale", 0);
        E2VerhaalDev.vlag(p, "guhvatar_finale", "witte_lotus", true);
        // Completing the finale comes after the flag, and it is the base for every step from
        // `lantaarns` onward except `koh`.
        E2VerhaalDev.klaar(p, "guhvatar_finale");
    }

    /**
     * All flags land on the White Lotus line: a `tegel_` flag per master, a `lid_` flag per
     * member, plus `tegel_witte_lotus` only when `witteLotus` is true (`leden` passes false, later
     * steps pass true).
     */
    private static void tegels(final ServerPlayer p, boolean witteLotus) {
        for (final String m : GeestLijnen.MEESTERS)
            GeestLijnen.witteLotus().vlag(p, "tegel_" + m, true);
        if (witteLotus) GeestLijnen.witteLotus().vlag(p, "tegel_witte_lotus", true);
        for (final String l : WitteLotus.LEDEN) GeestLijnen.witteLotus().vlag(p, "lid_" + l, true);
    }

    /**
     * A missing marker leaves the player in place with a chat message and yields false; otherwise
     * the result is whatever `Geestenwereld.stuur` returns, which only `spiegel` checks.
     */
    private static boolean naar(final ServerPlayer p, final String marker) {
        if (GeestPlek.pos(marker) == null) {
            p.sendSystemMessage(Component.literal(
                "geest_spel: the build has no marker '" + marker + "' (yet); you stay here"));
            return false;
        }
        return Geestenwereld.stuur(p, marker);
    }

    private static int ga(final CommandSourceStack source, final String stap)
        throws CommandSyntaxException {
        final ServerPlayer p = source.getPlayerOrException();
        final Verhaallijn lotusLijn = GeestLijnen.witteLotus();
        // Most cases call the base helper, then `wis` on the target line before `zet`, so flags
        // from an earlier run never leak into the jumped-to step; `break` leads to the sync and
        // success message below.
        switch (stap) {
            case "binnen": geest(p);
                GeestToegang.stuur(p, "aankomst_speler"); break;
            case "lotus": lotus(p); lotusLijn.wis(p); naar(p, "plek_lotus_ruines"); break;
            case "hof": lotus(p); lotusLijn.wis(p); lotusLijn.zet(p, 1);
                naar(p, "plek_lotus_ruines"); break;
            // All five trials share White Lotus step 2; the marker is `ritme_plek` for piandao and
            // otherwise derived, e.g. `bumi` gives `proef_bumi_start`. `praatMet` runs even when
            // `naar` did not move the player.
            case "bumi": case "pakguh": case "piandao": case "jeong_jeong": case "miroh":
                lotus(p); lotusLijn.wis(p); lotusLijn.zet(p, 2);
                naar(p, stap.equals("piandao") ? "ritme_plek" : "proef_" + stap + "_start");
                Proeven.praatMet(p, stap, WitteLotus.echo(p, stap)); break;
            case "leden": lotus(p); lotusLijn.wis(p); lotusLijn.zet(p, 3);
                tegels(p, false); naar(p, "lid_stichter"); break;
            case "voetstukken": lotus(p); lotusLijn.wis(p); lotusLijn.zet(p, 4);
                tegels(p, true); naar(p, "stenen_lotus"); break;
            // Same state as `voetstukken` plus a `voetstuk_` flag for every tile, after which
            // `WitteLotus.ontwaak` runs at the stone lotus.
            case "reiger": lotus(p); lotusLijn.wis(p); lotusLijn.zet(p, 4);
                tegels(p, true);
                for (final String m : GeestLijnen.TEGELS)
                    lotusLijn.vlag(p, "voetstuk_" + m, true);
                naar(p, "stenen_lotus"); WitteLotus.ontwaak(p); break;
            case "archief": lotus(p); lotusLijn.wis(p); lotusLijn.zet(p, 5);
                tegels(p, true); naar(p, "archief_ingang"); break;
            case "lantaarns": verhaal(p); GeestLijnen.lantaarns().wis(p);
                naar(p, "verdwaalde_lantaarn_1"); break;
            // Marks lanterns 1 to 7 as home (`thuis_1` … `thuis_7`), sets the line to step 7 and
            // places the player at lantern 8, the one left to do.
            case "lantaarns_7": verhaal(p); GeestLijnen.lantaarns().wis(p);
                for (int n = 1; n <= 7; n++) GeestLijnen.lantaarns().vlag(p, "thuis_" + n, true);
                GeestLijnen.lantaarns().zet(p, 7); naar(p, "verdwaalde_lantaarn_8"); break;
            case "hei_bai": verhaal(p); GeestLijnen.heiBai().wis(p);
                naar(p, "plek_gefluisterwoud"); break;
            case "eikel": verhaal(p); GeestLijnen.heiBai().wis(p);
                GeestLijnen.heiBai().zet(p, 1);
                GeestSpel.geef(p, E2GeestSpelFeature.EIKEL.get(), 1);
                naar(p, "eikel_plek"); break;
            // Koh uses only the earth line at step 0 as its base, not the completed finale the
            // neighbouring steps use.
            case "koh": standIns(); E2VerhaalDev.zetTot(p, "guhvatar_aarde", 0);
                GeestLijnen.koh().wis(p); naar(p, "koh_raadsel"); break;
            case "chakra": verhaal(p); GeestLijnen.chakra().wis(p);
                naar(p, "guru_pathik"); break;
            case "chakra_7": verhaal(p); GeestLijnen.chakra().wis(p);
                GeestLijnen.chakra().zet(p, 6); naar(p, "chakra_7"); break;
            // The apparition name is the suffix, e.g. `zicht_vosje` gives `vosje`; its flag is
            // cleared first so `verschijn` treats it as not yet seen. The arrival teleport is
            // skipped when the player is already in the spirit world.
            case "zicht_reiger": case "zicht_vosje": case "zicht_koh": {
                geest(p);
                if (!Geestenwereld.in(p)) GeestToegang.stuur(p, "aankomst_speler");
                final String s = stap.substring("zicht_".length());
                GeestLijnen.verschijningen().vlag(p, s, false);
                Verschijningen.verschijn(p, s); break;
            }
            // `maannacht` clears the `maan` flag and moves to the sky pond; `geestentij` only
            // makes sure the player is in the spirit world. Both then start the event on the
            // spirit dimension, passing true only for `maannacht`, and skip it if that level is
            // not loaded.
            case "maannacht": case "geestentij": geest(p);
                if (stap.equals("maannacht")) {
                    GeestLijnen.verschijningen().vlag(p, "maan", false);
                    naar(p, "plek_hemelvijver");
                } else if (!Geestenwereld.in(p)) {
                    GeestToegang.stuur(p, "aankomst_speler");
                }
                final ServerLevel geest = p.level().getServer()
                    .getLevel(Geestenwereld.DIM);
                if (geest != null)
                    Verschijningen.begin(geest, stap.equals("maannacht")); break;
            // Removing the saved quest key and forgetting the cutscene lets the clock sequence run
            // again from the start.
            case "klok": verhaal(p); GuhQuests.saved(p).remove(
                "guhs_einde2_geest_spel_klok");
                Cutscenes.vergeet(p, "einde2_geest_spel_geestenklok");
                naar(p, "geestenklok"); break;
            case "voetstappen": verhaal(p); GuhQuests.saved(p).remove(
                "guhs_einde2_geest_spel_geheimen");
                naar(p, "voetstappen_1"); break;
            case "spiegel": verhaal(p);
                // The mirror travel only opens when the teleport to `spiegelvijver_1` succeeded.
                if (naar(p, "spiegelvijver_1")) Snelreis.spiegel(p); break;
            case "moeras": verhaal(p); naar(p, "moeras_visioen"); break;
            case "wan_glimp": geest(p);
                if (!Geestenwereld.in(p)) GeestToegang.stuur(p, "aankomst_speler");
                Mysterie.wanGlimp(p, true); break;
            case "pad_8": verhaal(p); GeestLijnen.wan().wis(p);
                GeestLijnen.wan().zet(p, 1); naar(p, "pad_8_anker"); break;
            case "wan": verhaal(p); GeestLijnen.wan().wis(p);
                GeestLijnen.wan().zet(p, 2);
                Cutscenes.vergeet(p, "einde2_geest_spel_wan");
                naar(p, "wan_onthulling"); break;
            case "snelreis": verhaal(p); naar(p, "meditatiesteen_meditatiecirkel");
                Snelreis.lijst(p, null); break;
            case "kussen": verhaal(p); GeestSpel.geef(p, E2GeestSpelFeature
                .MEDITEERKUSSEN_ITEM.get(), 1); break;
            // All eight lanterns home, lantern line at 8 and Hei Bai at 2, then `bloeiCheck`
            // evaluates the bloom with that state.
            case "bloei": verhaal(p);
                for (int n = 1; n <= 8; n++) GeestLijnen.lantaarns().vlag(p, "thuis_" + n, true);
                GeestLijnen.lantaarns().zet(p, 8);
                GeestLijnen.heiBai().zet(p, 2);
                Mysterie.bloeiCheck(p);
                naar(p, "plek_gefluisterwoud"); break;
            // Sets every line to the end values used here (lotus 6, lanterns 8, Hei Bai 2, Koh 3,
            // chakra 7, apparitions 4, Wan 3) on top of the completed finale, without clearing the
            // lines first.
            case "alles": verhaal(p);
                tegels(p, true);
                for (final String m : GeestLijnen.TEGELS)
                    lotusLijn.vlag(p, "voetstuk_" + m, true);
                lotusLijn.zet(p, 6);
                for (int n = 1; n <= 8; n++) GeestLijnen.lantaarns().vlag(p, "thuis_" + n, true);
                GeestLijnen.lantaarns().zet(p, 8);
                GeestLijnen.heiBai().zet(p, 2);
                GeestLijnen.koh().zet(p, 3);
                GeestLijnen.chakra().zet(p, 7);
                for (final String s : GeestLijnen.ZELDZAAM)
                    GeestLijnen.verschijningen().vlag(p, s, true);
                GeestLijnen.verschijningen().zet(p, 4);
                GeestLijnen.wan().zet(p, 3);
                Mysterie.bloeiCheck(p);
                GeestToegang.stuur(p, "aankomst_speler"); break;
            // Returning 0 skips `VerhaalSync` and the success message, so an unknown step changes
            // nothing.
            default:
                source.sendFailure(Component.literal("geest_spel: unknown step " + stap
                    + "; steps: " + String.join(", ", STAPPEN)));
                return 0;
        }
        // Reached only after a known step has changed state, so the client gets the new story
        // state in one sync.
        VerhaalSync.sync(p);
        source.sendSuccess(() -> Component.literal("geest_spel: step " + stap), false);
        return 1;
    }

    /**
     * Example: `wan` becomes id `einde2_geest_spel_wan`; the cutscene is forgotten so it plays
     * again, and it is queued even when `naar` could not teleport.
     */
    private static int scene(final CommandSourceStack source, final String naam)
        throws CommandSyntaxException {
        final ServerPlayer p = source.getPlayerOrException();
        final String id = "einde2_geest_spel_" + naam;
        if (GeestScenes.van(id) == null) {
            source.sendFailure(Component.literal("geest_spel: no scene " + id));
            return 0;
        }
        Cutscenes.vergeet(p, id);
        naar(p, GeestScenes.anker(id));
        // de scene pas op de server-taakrij spelen, na de reis
        p.level().getServer().execute(() -> GeestScenes.speel(p, id, null));
        return 1;
    }

    /**
     * Clears every known line (names without a registered line are skipped), every saved quest key
     * with the `guhs_einde2_geest_spel_` prefix, every scene in `GeestScenes.ALLE`, and finally
     * `GeestSpel.weg`.
     */
    private static int wis(final CommandSourceStack source) throws CommandSyntaxException {
        final ServerPlayer p = source.getPlayerOrException();
        for (final String l : GeestLijnen.ALLE) {
            final Verhaallijn lijn = GeestLijnen.lijn(l);
            if (lijn != null) lijn.wis(p);
        }
        final CompoundTag saved = GuhQuests.saved(p);
        // The keys are copied first because removing entries while iterating the tag's own key set
        // would fail.
        for (final String k : List.copyOf(saved.keySet()))
            if (k.startsWith("guhs_einde2_geest_spel_")) saved.remove(k);
        for (final String s : GeestScenes.ALLE) Cutscenes.vergeet(p, s);
        GeestSpel.weg(p);
        source.sendSuccess(() -> Component.literal("geest_spel: everything forgotten"), false);
        return 1;
    }

    /**
     * Prints one `name: step/steps` line per registered line, e.g. a line at step 2 of 3 shows
     * `2/3`, then a tile line and a zone line with `+` or `-` per entry.
     */
    private static int stand(final CommandSourceStack source) throws CommandSyntaxException {
        final ServerPlayer p = source.getPlayerOrException();
        for (final String l : GeestLijnen.ALLE) {
            final Verhaallijn lijn = GeestLijnen.lijn(l);
            if (lijn != null)
                source.sendSuccess(() -> Component.literal(l + ": " + lijn.stap(p) + "/"
                    + lijn.stappen()), false);
        }
        final StringBuilder t = new StringBuilder("tegels:");
        for (final String m : GeestLijnen.TEGELS)
            t.append(' ').append(m).append(GeestLijnen.heeftTegel(p, m) ? "+" : "-");
        source.sendSuccess(() -> Component.literal(t.toString()), false);
        final StringBuilder z = new StringBuilder("zones:");
        for (final String zone : Geestenwereld.ZONES)
            z.append(' ').append(zone).append(GeestToegang.zoneOpen(p, zone) ? "+" : "-");
        // The archive and island 8 are checked by their own zone names because they are added
        // outside the `Geestenwereld.ZONES` loop.
        z.append(" archief").append(GeestToegang.zoneOpen(p, "lotusarchief") ? "+" : "-");
        z.append(" eiland_8").append(GeestToegang.zoneOpen(p, "eiland_8") ? "+" : "-");
        source.sendSuccess(() -> Component.literal(z.toString()), false);
        // A missing secrets key reads as 0, so a fresh player shows `0/7`.
        source.sendSuccess(() -> Component.literal("geheimen: "
            + GuhQuests.saved(p).getIntOr("guhs_einde2_geest_spel_geheimen", 0) + "/7, gloed: "
            + Chakras.gloeit(p)), false);
        return 1;
    }
}
