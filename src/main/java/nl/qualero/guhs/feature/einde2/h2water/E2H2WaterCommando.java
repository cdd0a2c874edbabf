/*
 * Development-only Brigadier commands under /guhs einde2 h2 let a gamemaster jump to a chapter
 * step, replay one cutscene, forget the chapter, or print their progress. ga wipes the chapter,
 * sets the step and the flags that belong to it, gives Appa and Momo, then moves the player to the
 * marker chosen by start and resolved by plek. scene finds a cutscene, forgets that it was seen,
 * looks up its anchor with anker and, for Geestenwereld scenes, first sends the player there and
 * plays the scene after a delay. In production nothing is registered.
 */
package nl.qualero.guhs.feature.einde2.h2water;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.feature.einde2.appa.Appa;
import nl.qualero.guhs.feature.einde2.appa.Momo;
import nl.qualero.guhs.feature.einde2.geestenwereld.Geestenwereld;
import nl.qualero.guhs.feature.einde2.reizen.E2Team;
import nl.qualero.guhs.feature.einde2.verhaal.E2VerhaalDev;
import nl.qualero.guhs.feature.einde2.verhaal.StapHint;
import nl.qualero.guhs.feature.verhaal.Cutscene;
import nl.qualero.guhs.feature.verhaal.Cutscenes;
import nl.qualero.guhs.feature.verhaal.Verhaallijn;

/** De h2-testcommando's: {@code /guhs einde2 h2 ga|scene|wis|stand}, alleen buiten productie. */
final class E2H2WaterCommando {
    private E2H2WaterCommando() {
    }

    static void register(RegisterCommandsEvent event) {
        // Returning here means the commands do not exist at all in production, rather than being
        // refused.
        if (FMLEnvironment.isProduction()) {
            return;
        }
        // Brigadier merges a literal with an existing node of the same name, so "guhs" can be
        // shared with other registrations; the permission check sits on "einde2" and covers every
        // h2 subcommand.
        event.getDispatcher().register(Commands.literal("guhs")
                .then(Commands.literal("einde2").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.literal("h2")
                                // Naar het begin van een stap springen
                                .then(Commands.literal("ga").then(Commands
                                        .argument("stap", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.suggest(E2H2Water.STAPNAMEN, b))
                                        .executes(c -> ga(c.getSource(),
                                                StringArgumentType.getString(c, "stap")))))
                                // Eén scène afdraaien
                                .then(Commands.literal("scene").then(Commands
                                        .argument("naam", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                                E2H2WaterScenes.alle().stream()
                                                        .map(s -> s.id().substring(
                                                                "einde2_h2_water_".length())), b))
                                        .executes(c -> scene(c.getSource(),
                                                StringArgumentType.getString(c, "naam")))))
                                .then(Commands.literal("wis").executes(c -> wis(c.getSource())))
                                // De stand van de speler tonen
                                .then(Commands.literal("stand").executes(c -> stand(c.getSource()))))));
    }

    /** De beginplek (marker) per stap; "geest:" wijst een plek in de Geestenwereld aan. */
    static String start(int stap) {
        // Maps a step index to its start marker. Several steps share a spot: 1 and 2 both start at
        // "katara", 11 and 15 at "yue_maan_kant". Any other value, including 18 and above or a
        // negative one, falls to "aankomst_speler".
        return switch (stap) {
            case 0 -> "uitzicht";
            case 1, 2 -> "katara";
            case 3, 4 -> "ijsbrug_a";
            case 5 -> "slee_start";
            case 6 -> "gondel_start";
            case 7 -> "paleis_poort";
            case 8 -> "rustpunt_1";
            case 9 -> "cel";
            case 10 -> "oase_poort";
            case 11, 15 -> "yue_maan_kant";
            // The six-character "geest:" prefix is stripped in ga and the rest is passed to
            // Geestenwereld.stuur.
            case 12 -> "geest:plek_koh_grot";
            case 13 -> "geest:plek_hemelvijver";
            case 14 -> "rustpunt_2";
            case 16 -> "golf_plek";
            case 17 -> "sneeuwstorm_start";
            default -> "aankomst_speler";
        };
    }

    private static int ga(CommandSourceStack source, String naam) throws CommandSyntaxException {
        ServerPlayer p = source.getPlayerOrException();
        // The step is the position of the name in STAPNAMEN; an unknown name gives -1 and is
        // rejected before anything changes.
        int stap = E2H2Water.STAPNAMEN.indexOf(naam);
        if (stap < 0) {
            source.sendFailure(Component.literal("No step " + naam + "; steps: " + E2H2Water.STAPNAMEN));
            return 0;
        }
        // This check comes before the wipe, so a failed call leaves the player's progress as it
        // was.
        E2H2Water.Oord o = E2H2Water.oord(source.getServer());
        if (o == null) {
            source.sendFailure(Component.literal("The spot of the Waterstam is not known yet (the search runs now): try again in a moment"));
            return 0;
        }
        // Eerst alles wissen
        E2H2Water.wis(p);
        // Wiping first drops flags and counters from an earlier run; the step is then set, capped
        // at 18.
        E2VerhaalDev.zetTot(p, "guhvatar_water", Math.min(stap, 18));
        Verhaallijn l = E2H2Water.lijn();
        // Any step above 2 marks all five targets as hit: step 3 sets doel_1 to doel_5, step 2
        // sets none.
        for (int i = 1; i <= 5 && stap > 2; i++) {
            l.vlag(p, "doel_" + i, true);
        }
        // The flags follow the step: geest from step 12 on, vis only at exactly 15, vloot_weg from
        // 17 on, geleerd from 18 on.
        if (stap > 11) {
            l.vlag(p, "geest", true);
        }
        if (stap == 15) {
            l.vlag(p, "vis", true);
        }
        if (stap > 16) {
            l.vlag(p, "vloot_weg", true);
        }
        if (stap >= 18) {
            l.vlag(p, "geleerd", true);
        }
        // Appa en Momo erbij, als de speler ze nog niet heeft
        if (!Appa.heeft(p)) {
            Appa.geef(p);
        }
        if (!Momo.heeft(p)) {
            Momo.geef(p);
        }
        String waar = start(stap);
        if (waar.startsWith("geest:")) {
            if (!Geestenwereld.stuur(p, waar.substring(6))) {
                source.sendFailure(Component.literal("No Geestenwereld in this world"));
            }
        } else {
            // By now the step and flags are already written, so a missing marker leaves the player
            // at the new step without moving them.
            Vec3 plek = E2H2WaterCommando.plek(o, waar);
            if (plek == null) {
                source.sendFailure(Component.literal("No marker " + waar + " in this world's Waterstam (an old build?)"));
                return 0;
            }
            // An empty relative set makes the coordinates absolute; the yaw is kept and the pitch
            // is set to 0.
            p.teleportTo(o.level(), plek.x, plek.y, plek.z, Set.of(), p.getYRot(), 0, true);
            E2Team.zetInStructuur(p, "noordelijke_waterstam");
        }
        source.sendSuccess(() -> Component.literal(
                "guhvatar_water is now at step " + stap + " (" + naam + ")"), false);
        return 1;
    }

    /** Het midden van een marker in het oord, met een paar vaste uitzonderingen. */
    static Vec3 plek(E2H2Water.Oord o, String waar) {
        // The cell spot comes from Sluipen.cel rather than from a marker of that name.
        if (waar.equals("cel")) {
            return Sluipen.cel(o);
        }
        if (waar.equals("yue_maan_kant")) {
            // Naast de maan-marker
            Vec3 m = o.midden("yue_maan");
            // Lands 1.5 blocks toward negative x and 5.5 blocks toward positive z from the moon
            // marker; null when that marker is absent.
            return m == null ? null : m.add(-1.5, 0, 5.5);
        }
        Vec3 m = o.midden(waar);
        // Bij Katara en de paleispoort niet midden op de marker landen
        return m == null ? null
                : (waar.equals("katara") || waar.equals("paleis_poort")) ? m.add(0, 0, 3) : m;
    }

    private static int scene(CommandSourceStack source, String naam) throws CommandSyntaxException {
        ServerPlayer p = source.getPlayerOrException();
        // The suggestions strip the "einde2_h2_water_" prefix, and it is added back here to find
        // the scene.
        Cutscene s = Cutscene.van("einde2_h2_water_" + naam);
        if (s == null) {
            source.sendFailure(Component.literal("No scene " + naam));
            return 0;
        }
        // Forgetting it first lets a scene play again even if this player has already seen it.
        Cutscenes.vergeet(p, s.id()); // zodat hij opnieuw kan spelen
        BlockPos anker = anker(source, s);
        if (anker == null) {
            source.sendFailure(Component.literal("Its anchor is not in this world"));
            return 0;
        }
        // Geestenwereld-scènes: erheen, even landen, dan afdraaien
        if (s == E2H2WaterScenes.KOH || s == E2H2WaterScenes.LA_WOEDE
                || s == E2H2WaterScenes.KOH_RAAD || s == E2H2WaterScenes.GEEST_AANKOMST) {
            // When there is no Geestenwereld level, or the player is already in it, the code falls
            // through and plays the scene directly.
            var geest = Geestenwereld.level(source.getServer());
            if (geest != null && p.level() != geest) {
                Geestenwereld.stuur(p, s == E2H2WaterScenes.LA_WOEDE ? "plek_hemelvijver"
                        : s == E2H2WaterScenes.GEEST_AANKOMST ? "aankomst_speler" : "plek_koh_grot");
                // Playback waits on StapHint.later so the player has arrived first; the anchor is
                // looked up again inside the callback and nothing plays if it is then null.
                StapHint.later(p, 40, q -> {
                    BlockPos a = anker(source, s);
                    if (a != null) {
                        Cutscenes.speel(q, s, a, Rotation.NONE, null);
                    }
                });
                // Success is reported at once, even though the scene only starts after the delay.
                source.sendSuccess(() -> Component.literal(
                        "To the Geestenwereld; " + s.id() + " plays in a moment"), false);
                return 1;
            }
        }
        // speel returns false when it cannot start now, which is reported as busy and gives result
        // 0.
        boolean ok = Cutscenes.speel(p, s, anker, Rotation.NONE, null);
        source.sendSuccess(() -> Component.literal(ok ? "Playing " + s.id() : "Busy: not now"), false);
        return ok ? 1 : 0;
    }

    /** Het anker van een scène: Geestenwereld-scènes op hun vaste plek daar, de rest op een marker in het oord. */
    static BlockPos anker(CommandSourceStack source, Cutscene s) {
        // The Geestenwereld scenes take their anchor from Geestenwereld.wereld and do not need the
        // Oord, so they resolve even while the Oord search is still running.
        if (s == E2H2WaterScenes.KOH || s == E2H2WaterScenes.KOH_RAAD) {
            return Geestenwereld.wereld("koh");
        }
        if (s == E2H2WaterScenes.GEEST_AANKOMST) {
            return Geestenwereld.wereld("aankomst_speler");
        }
        if (s == E2H2WaterScenes.LA_WOEDE) {
            return Geestenwereld.wereld("plek_hemelvijver");
        }
        // All remaining scenes need the Oord; without it there is no anchor.
        E2H2Water.Oord o = E2H2Water.oord(source.getServer());
        if (o == null) {
            return null;
        }
        String marker;
        // Several scenes share a marker: AANKOMST and WELKOM both use "aankomst_speler", and
        // PAKGUH, LES_ZWEEP and LES_GOLF all use "pakguh".
        if (s == E2H2WaterScenes.AANKOMST) {
            marker = "aankomst_speler";
        } else if (s == E2H2WaterScenes.PAKGUH) {
            marker = "pakguh";
        } else if (s == E2H2WaterScenes.BLAUWE_GEEST) {
            marker = "maanvis_kooi";
        } else if (s == E2H2WaterScenes.GOLF) {
            marker = "golf_plek";
        } else if (s == E2H2WaterScenes.STORM) {
            marker = "sneeuwstorm_start";
        } else if (s == E2H2WaterScenes.TEAM) {
            marker = "sneeuwstorm_vind";
        } else if (s == E2H2WaterScenes.WELKOM) {
            marker = "aankomst_speler";
        } else if (s == E2H2WaterScenes.LES_ZWEEP || s == E2H2WaterScenes.LES_GOLF) {
            marker = "pakguh";
        } else if (s == E2H2WaterScenes.LES_IJSBRUG) {
            marker = "ijsbrug_a";
        } else if (s == E2H2WaterScenes.OTTERS) {
            marker = "ijsbrug_b";
        } else if (s == E2H2WaterScenes.MAANFEEST) {
            marker = "slee_finish";
        } else if (s == E2H2WaterScenes.PALEIS) {
            marker = "yue";
        } else if (s == E2H2WaterScenes.KADE) {
            marker = "sluip_start";
        } else if (s == E2H2WaterScenes.VIS_AAN_BOORD) {
            marker = "rustpunt_2";
        } else if (s == E2H2WaterScenes.KNIPOOG_BALTO || s == E2H2WaterScenes.KNIPOOG_SJOKKEL) {
            // Het anker is het laatste camerapunt
            var punten = o.punten(s == E2H2WaterScenes.KNIPOOG_BALTO
                    ? "knipoog_balto_camera" : "knipoog_sjokkel_camera");
            // With three camera points the anchor is the one at index 2; an empty list gives no
            // anchor.
            return punten.isEmpty() ? null : punten.get(punten.size() - 1);
        } else {
            // Any scene not listed above anchors on the moon marker.
            marker = "yue_maan"; // alle overige scènes
        }
        // scene treats a null result here as an anchor missing from this world.
        return o.wereld(marker);
    }

    private static int wis(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer p = source.getPlayerOrException();
        // The same wipe that ga performs before setting a step.
        E2H2Water.wis(p);
        source.sendSuccess(() -> Component.literal("Chapter 2 (guhvatar_water) forgotten"), false);
        return 1;
    }

    /** Toont stap en vlaggen van de speler in guhvatar_water. */
    private static int stand(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer p = source.getPlayerOrException();
        Verhaallijn l = E2H2Water.lijn();
        int stap = l.stap(p);
        String vlaggen = "doelen " + E2H2Water.doelenGeraakt(p) + "/5"
                + ", golven " + l.teller(p, "golven")
                + ", brug " + l.vlag(p, "brug")
                + ", vis " + l.vlag(p, "vis")
                + ", vloot weg " + l.vlag(p, "vloot_weg")
                + ", geest " + l.vlag(p, "geest")
                + ", geleerd " + l.vlag(p, "geleerd")
                + ", in de Waterstam " + E2H2Water.binnen(p)
                + ", Koh-proef " + Geestreis.bezig(p);
        source.sendSuccess(() -> Component.literal(
                "guhvatar_water: step " + stap + " (" + E2H2Water.STAPNAMEN.get(Math.min(stap, E2H2Water.STAPNAMEN.size() - 1))
                        + "), open " + l.aanDeBeurt(p) + "; " + vlaggen), false);
        return 1;
    }
}
