/*
 * Registers developer commands under /guhs einde2 h3 for game masters: ga jumps to a step, scene
 * replays a cutscene, wis clears the chapter, and paisho starts a pai sho game. Nothing is
 * registered in a production environment. ga resets the chapter through zet, which first clears
 * all chapter state and then rebuilds progress and flags up to the chosen step. It then gives Appa
 * and Momo if they are missing, and teleports the player to that step's START place when the city
 * is known.
 */
package nl.qualero.guhs.feature.einde2.h3aarde;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.feature.einde2.appa.Appa;
import nl.qualero.guhs.feature.einde2.appa.Momo;
import nl.qualero.guhs.feature.einde2.verhaal.E2VerhaalDev;
import nl.qualero.guhs.feature.verhaal.Cutscenes;
import nl.qualero.guhs.feature.verhaal.Rustpunten;
import nl.qualero.guhs.feature.verhaal.Verteller;

public final class E2H3AardeCommando {

    private E2H3AardeCommando() {
    }

    static void register(RegisterCommandsEvent event) {
        if (FMLEnvironment.isProduction()) {
            return;
        }
        event.getDispatcher().register(Commands.literal("guhs")
                .then(Commands.literal("einde2").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("h3")
                        .then(Commands.literal("ga")
                                .then(Commands.argument("stap", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.suggest(E2H3Aarde.STAP_NAMEN, b))
                                        .executes(c -> ga(c.getSource(), StringArgumentType.getString(c, "stap")))))
                        .then(Commands.literal("scene")
                                .then(Commands.argument("naam", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.suggest(H3Scenes.ALLE.keySet(), b))
                                        .executes(c -> scene(c.getSource(), StringArgumentType.getString(c, "naam")))))
                        .then(Commands.literal("wis")
                                .executes(c -> wis(c.getSource())))
                        .then(Commands.literal("paisho").executes(c -> { PaiShoSpel.metMiroh(c.getSource().getPlayerOrException()); return 1; }))
        )));
    }

    /**
     * Names are tried first, so klaar gives 15. Numbers are clamped to 0 to STAPPEN, so 99 gives
     * 15 and -3 gives 0; anything else gives -1.
     */
    static int stapVan(String s) {
        int i = E2H3Aarde.STAP_NAMEN.indexOf(s);
        if (i >= 0) {
            return i;
        }
        try {
            return Math.max(0, Math.min(E2H3Aarde.STAPPEN, Integer.parseInt(s)));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static int ga(CommandSourceStack src, String naam) throws CommandSyntaxException {
        ServerPlayer p = src.getPlayerOrException();
        int stap = stapVan(naam);
        if (stap < 0) {
            src.sendFailure(Component.literal("Onbekende stap " + naam + ": " + E2H3Aarde.STAP_NAMEN));
            return 0;
        }

        zet(p, stap);
        if (!Appa.heeft(p)) {
            Appa.geef(p);
        }
        if (!Momo.heeft(p)) {
            Momo.geef(p);
        }
        // Appa is kept away only for steps 10 and 11, the ones after KAMP up to LAOGAI.
        Appa.houdWeg(p, stap > E2H3Aarde.KAMP && stap <= E2H3Aarde.LAOGAI);
        ServerLevel guheinde = E2H3Aarde.guheinde(p);
        E2H3Aarde.Stad stad = E2H3Aarde.Stad.van(guheinde);
        // START has 16 entries, one for each value from 0 to STAPPEN, so every step that stapVan
        // returns is a valid index.
        Vec3 waar = stad == null ? null : stad.voet(START[stap]);
        if (waar == null) {
            src.sendFailure(
                    Component.literal("De plek van Ba Sing Guh is (nog) niet bekend; de stap is wel gezet."));
            // Counts as success without a teleport, because the step is already set by this point.
            return 1;
        }
        // An empty relative set makes all coordinates absolute; yaw and pitch stay as they were.
        p.teleportTo(guheinde, waar.x, waar.y, waar.z, Set.of(), p.getYRot(), p.getXRot(), false);
        src.sendSuccess(() -> Component.literal("h3: stap " + stap + " (" + E2H3Aarde.STAP_NAMEN.get(stap) + "), bij " + START[stap]), false);
        return 1;
    }

    /** De plek waar {@code ga} de speler per stap neerzet. */
    static final String[] START = {
            "aankomst_speler", "rustpunt_1", "rustpunt_2", "arena_speler", "station_buiten", "dai_li_3",
            "pai_sho", "pai_sho", "joo_dee",
            "aankomst_speler", "aardekoning", "rustpunt_3", "aankomst_speler", "rustpunt_4", "aankomst_speler", "aankomst_speler"};

    /**
     * Wist het hoofdstuk en zet de lijn op de gegeven stap, met de vlaggen die eerdere stappen
     * zouden hebben gezet.
     */
    static void zet(ServerPlayer p, int stap) {
        // Clearing first means flags from a later step do not survive a jump back to an earlier
        // one.
        wisAlles(p);
        E2VerhaalDev.zetTot(p, "guhvatar_aarde", stap);
        // For step 4 only geleerd is set; from step 12 on, tralies is set as well.
        if (stap > E2H3Aarde.BLINDDOEK) {
            E2VerhaalDev.vlag(p, "guhvatar_aarde", "geleerd", true);
        }
        if (stap > E2H3Aarde.LAOGAI) {
            E2VerhaalDev.vlag(p, "guhvatar_aarde", "tralies", true);
        }
        Appa.houdWeg(p, stap > E2H3Aarde.KAMP && stap <= E2H3Aarde.LAOGAI);
    }

    /** Het hele hoofdstuk terug: voortgang, scenes, acteurs en rustpunten. */
    private static void wisAlles(ServerPlayer p) {
        E2VerhaalDev.wis(p, "guhvatar_aarde");
        // Every scene listed in H3Scenes.ALLE is forgotten for this player, along with each
        // chapter subsystem's own state below.
        for (var s : H3Scenes.ALLE.values()) {
            Cutscenes.vergeet(p, s.id());
        }
        Verteller.vergeet(p, "einde2_h3_aarde");
        PaiShoSpel.vergeet(p);
        H3Verloop.vergeet(p);
        H3Hints.vergeet(p);
        H3Acteurs.wegAlle(p, "");
        H3Monorail.uit(p);
        H3Blinddoek.stop(p);
        Rustpunten.wis(p, "einde2_h3_aarde");
        // Appa is released here; zet then decides again whether to keep Appa away.
        Appa.houdWeg(p, false);
    }

    private static int scene(CommandSourceStack src, String naam) throws CommandSyntaxException {
        ServerPlayer p = src.getPlayerOrException();
        H3Scenes.Scene s = H3Scenes.ALLE.get(naam);
        E2H3Aarde.Stad stad = E2H3Aarde.Stad.van(E2H3Aarde.guheinde(p));
        // Both lookups run before failing, so a single message can say what is missing, with an
        // unknown scene reported first.
        if (s == null || stad == null) {
            src.sendFailure(Component.literal(
                    s == null ? "Onbekende scene " + naam + ": " + H3Scenes.ALLE.keySet() : "Ba Sing Guh is (nog) niet bekend"));
            return 0;
        }
        // This scene's record is cleared for the player before it plays; the command returns 1
        // only when speel reports success.
        Cutscenes.vergeet(p, s.id());
        return H3Scenes.speel(p, stad, s, null) ? 1 : 0;
    }

    private static int wis(CommandSourceStack src) throws CommandSyntaxException {
        ServerPlayer p = src.getPlayerOrException();
        wisAlles(p);
        src.sendSuccess(() -> Component.literal("h3: hoofdstuk 3 vergeten"), false);
        return 1;
    }

}
