/*
 * Adds dev-only subcommands to the SpCommando group: replay one of this phase's scenes at a fixed
 * anchor, jump straight into one of the two minigames, force a win, or reset the player's own
 * phase state. Every executor gets the calling player through getPlayerOrException, so a
 * non-player source ends in a CommandSyntaxException. Each executor returns 1 on success and 0
 * otherwise. The game tests read ANKER directly and require an entry here for every scene named in
 * D2WegScenes.LENGTES.
 */
package nl.qualero.guhs.feature.einde2.spd2weg;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.feature.einde2.spverhaal.SpCommando;
import nl.qualero.guhs.feature.einde2.spverhaal.SpVerhaalDev;
import nl.qualero.guhs.feature.verhaal.Cutscene;
import nl.qualero.guhs.feature.verhaal.Cutscenes;

/**
 * Dev-commando's voor de sp_d2_weg-fase, in de groep van SpCommando.
 *
 *  d2weg scene <naam>      - een van de zeven scenes, op zijn ankerpunt
 *  d2weg spel jacht|traan  - de minigame meteen, voor wie hem wil testen
 *  d2weg win               - forceer winst in de lopende minigame
 *  d2weg wis               - vergeet vlaggen, spellen, metgezellen en scenes
 */
public final class E2SpD2WegCommando {
    /** scene-naam -> ankerpunt voor E2SpD2Weg.speel */
    static final Map<String, String> ANKER = new LinkedHashMap<>();

    static {
        // The LinkedHashMap keeps insertion order, so tab completion lists the scenes in this
        // order. Each key is also the suffix of a cutscene id, e.g. "snor" becomes
        // "einde2_sp_d2_weg_snor". The anchor strings are passed unchanged to E2SpD2Weg.speel.
        ANKER.put("knipoog_appa", "knipoog_appa_sponsguh");
        ANKER.put("snor", "snor_plek");
        ANKER.put("monsters", "pad_omlaag#-1");
        ANKER.put("dennis_snor", "loopgraaf_rand_oost");
        ANKER.put("laars", "dennis_route#9");
        // cycloop and sproeier both start at the same anchor.
        ANKER.put("cycloop", "droogtafel");
        ANKER.put("sproeier", "droogtafel");
    }

    private E2SpD2WegCommando() {}

    /**
     * Both name arguments use StringArgumentType.word(), so a name is a single token. The
     * suggestions are only hints: an unknown name still reaches scene or spel, which reject it.
     */
    static void register(RegisterCommandsEvent event) {
        // alleen in dev
        if (!SpCommando.dev()) return;
        SpCommando.groep(event, Commands.literal("d2weg")
                .then(Commands.literal("scene")
                        .then(Commands.argument("naam", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(ANKER.keySet(), b))
                                .executes(c -> scene(c.getSource(), StringArgumentType.getString(c, "naam")))))
                .then(Commands.literal("spel")
                        .then(Commands.argument("naam", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                        new String[]{"jacht", "traan"}, b))
                                .executes(c -> spel(c.getSource(), StringArgumentType.getString(c, "naam")))))
                .then(Commands.literal("win")
                        .executes(c -> win(c.getSource())))
                .then(Commands.literal("wis")
                        .executes(c -> {
                            // The player lookup throws before anything is reset, so the success
                            // message only follows a reset that actually ran.
                            E2SpD2Weg.wisEigen(c.getSource().getPlayerOrException());
                            c.getSource().sendSuccess(() -> Component.literal(
                                    "sp_d2_weg: flags, games, companions and scenes forgotten"), false);
                            return 1;
                        })));
    }

    /**
     * A scene plays only when both the cutscene id and its anchor exist. If either is missing, the
     * failure message lists every valid name.
     */
    private static int scene(CommandSourceStack src, String naam) throws CommandSyntaxException {
        ServerPlayer p = src.getPlayerOrException();
        Cutscene s = Cutscene.van("einde2_sp_d2_weg_" + naam);
        String anker = ANKER.get(naam);
        if (s == null || anker == null) {
            src.sendFailure(Component.literal("no such scene: " + naam + " " + ANKER.keySet()));
            return 0;
        }
        // This must run before speel, because speel is given the same scene and could otherwise
        // refuse one the player has already seen.
        Cutscenes.vergeet(p, s.id()); // dev: altijd opnieuw af te spelen
        boolean ok = E2SpD2Weg.speel(p, s, anker, null);
        // duur is divided by 20 to show seconds, so a duur of 300 is reported as "15.0 s".
        src.sendSuccess(() -> Component.literal(ok
                ? "playing " + s.id() + " (" + s.duur() / 20.0 + " s)"
                : "could not play " + s.id() + " (in the Guheinde, Schelpenstad found, no other scene running?)"), false);
        return ok ? 1 : 0;
    }

    /**
     * stopAlles runs before the name check, so even an unknown name still stops whatever is
     * running.
     */
    private static int spel(CommandSourceStack src, String naam) throws CommandSyntaxException {
        ServerPlayer p = src.getPlayerOrException();
        E2SpD2Weg.stopAlles(p);
        boolean ok;
        if (naam.equals("jacht")) {
            // The chase is set up at story step 7 with the sp_d2_weg_jacht flag. The tests show
            // that this flag switches the step's text to the "7_b" variant. The player is then
            // moved to the chase start before Jacht.start.
            SpVerhaalDev.zetTot(p, "sponsguh_kroon", 7);
            E2SpD2Weg.lijn().vlag(p, "sp_d2_weg_jacht", true);
            E2SpD2Weg.breng(p, "loopgraaf_rand_oost", -90.0f);
            ok = Jacht.start(p, true);
        } else if (naam.equals("traan")) {
            // The tear game mirrors the chase at step 8, with the sp_d2_weg_droog flag and the
            // droogtafel_speler spot.
            SpVerhaalDev.zetTot(p, "sponsguh_kroon", 8);
            E2SpD2Weg.lijn().vlag(p, "sp_d2_weg_droog", true);
            E2SpD2Weg.breng(p, "droogtafel_speler", 180.0f);
            ok = Traan.start(p, true);
        } else {
            src.sendFailure(Component.literal("spel jacht | spel traan"));
            return 0;
        }
        src.sendSuccess(() -> Component.literal(ok
                ? "sp_d2_weg: " + naam + " started"
                : "sp_d2_weg: " + naam + " could not start (Schelpenstad found?)"), false);
        return ok ? 1 : 0;
    }

    private static int win(CommandSourceStack src) throws CommandSyntaxException {
        ServerPlayer p = src.getPlayerOrException();
        // Because of the short-circuit ||, Traan.win is only tried when Jacht.win returns false.
        boolean ok = Jacht.win(p) || Traan.win(p);
        src.sendSuccess(() -> Component.literal(
                ok ? "sp_d2_weg: won" : "sp_d2_weg: no minigame running"), false);
        return ok ? 1 : 0;
    }
}
