/*
 * Registers a dev-only /d1stad command for testing the city storyline, with four player-only
 * subcommands: scene, spel, kwal and stand. Each handler gets the player through
 * getPlayerOrException, so running it from a non-player source throws a CommandSyntaxException. A
 * handler returns 1 on success and 0 after sending a failure message.
 */
package nl.qualero.guhs.feature.einde2.spd1stad;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Arrays;
import java.util.List;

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
import nl.qualero.guhs.feature.verhaal.VerhaalSync;

/** /d1stad — dev-commando's om de stad-verhaallijn te testen (alleen in dev). */
final class D1StadCommando {
    private D1StadCommando() {
    }

    /**
     * When SpCommando.dev() is false, nothing is registered. Otherwise the tree is handed to
     * SpCommando.groep. Suggestions only help with typing: any single word is accepted, and
     * unknown names are rejected by the handlers.
     */
    static void register(RegisterCommandsEvent event) {
        if (!SpCommando.dev()) {
            return;
        }
        SpCommando.groep(event, Commands.literal("d1stad")
                .then(Commands.literal("scene")
                        .then(Commands.argument("naam", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                        Arrays.asList(D1StadScenes.NAMEN), b))
                                .executes(c -> scene(c.getSource(), StringArgumentType.getString(c, "naam")))))
                .then(Commands.literal("spel")
                        .then(Commands.argument("naam", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(List.of("kwallen", "examen"), b))
                                .executes(c -> spel(c.getSource(), StringArgumentType.getString(c, "naam")))))
                .then(Commands.literal("kwal").executes(c -> kwal(c.getSource())))
                .then(Commands.literal("stand").executes(c -> stand(c.getSource()))));
    }

    /**
     * Looks up the scene by name, and a null result lists the valid names from D1StadScenes.NAMEN.
     * Otherwise it calls Cutscenes.vergeet with the scene id first and then plays the scene at its
     * D1StadScenes anchor. The completion callback is empty, so finishing the scene triggers
     * nothing further.
     */
    private static int scene(CommandSourceStack src, String naam) throws CommandSyntaxException {
        ServerPlayer p = src.getPlayerOrException();
        Cutscene s = D1StadScenes.van(naam);
        if (s == null) {
            src.sendFailure(Component.literal("d1stad: no scene " + naam + " "
                    + java.util.Arrays.toString(D1StadScenes.NAMEN)));
            return 0;
        }
        Cutscenes.vergeet(p, s.id());
        D1Stad.speel(p, s, D1StadScenes.anker(naam), q -> {
        });
        // The duration is printed as duur divided by 20, the number of server ticks per second; a
        // scene of 100 ticks shows as 5.0 s.
        src.sendSuccess(() -> Component.literal("d1stad: scene " + s.id()
                + " (" + (s.duur() / 20.0) + " s) at " + D1StadScenes.anker(naam)), false);
        return 1;
    }

    /**
     * Prepares the storyline state so that a minigame can be tested directly. kwallen sets
     * sponsguh_recept to step 5, sets the net flag and gives the net. examen sets step 6 and the
     * exam flag. Both then sync before teleporting the player to their start point. Any other name
     * gets a usage failure and returns 0.
     */
    private static int spel(CommandSourceStack src, String naam) throws CommandSyntaxException {
        ServerPlayer p = src.getPlayerOrException();
        // zet de voortgang en vlaggen klaar en breng de speler naar het startpunt van het spel
        if (naam.equals("kwallen")) {
            SpVerhaalDev.zetTot(p, "sponsguh_recept", 5);
            D1Stad.lijn().vlag(p, "sp_d1_stad_net", true);
            Kwallen.geefNet(p);
            VerhaalSync.sync(p);
            E2SpD1StadFeature.naar(p, "kwallen_start", 2.0, -3.0, 135f);
        } else if (naam.equals("examen")) {
            SpVerhaalDev.zetTot(p, "sponsguh_recept", 6);
            D1Stad.lijn().vlag(p, "sp_d1_stad_examen", true);
            VerhaalSync.sync(p);
            E2SpD1StadFeature.naar(p, "examen_start", -2.0, 3.0, 180f);
        } else {
            src.sendFailure(Component.literal("d1stad: spel kwallen | examen"));
            return 0;
        }
        src.sendSuccess(() -> Component.literal("d1stad: " + naam + " ready"), false);
        return 1;
    }

    /**
     * Counts one jelly through Kwallen.tel only while step 5 is current and in its second half.
     * Otherwise it fails and nothing changes.
     */
    private static int kwal(CommandSourceStack src) throws CommandSyntaxException {
        ServerPlayer p = src.getPlayerOrException();
        // telt alleen mee in de tweede helft van stap 5
        if (!(D1Stad.aanZet(p, 5) && D1Stad.tweedeHelft(p, 5))) {
            src.sendFailure(Component.literal("d1stad: not catching jellies now (spel kwallen)"));
            return 0;
        }
        Kwallen.tel(p);
        return 1;
    }

    /**
     * Builds a single status line with the step, key, net and exam flags, the jelly counter shown
     * against a fixed 8, and the exam ride's gate and hit values.
     */
    private static int stand(CommandSourceStack src) throws CommandSyntaxException {
        ServerPlayer p = src.getPlayerOrException();
        var l = D1Stad.lijn();
        String uit = "d1stad: step " + l.stap(p) + " sleutel " + l.sleutel(p)
                + ", net=" + l.vlag(p, "sp_d1_stad_net")
                + " kwallen=" + l.teller(p, "sp_d1_stad_kwallen") + "/8"
                + ", examen=" + l.vlag(p, "sp_d1_stad_examen")
                + " geslaagd=" + l.vlag(p, "sp_d1_stad_geslaagd")
                + ", rit poort " + Examen.spel(p).rit.poort()
                + " geraakt " + Examen.spel(p).rit.geraakt();
        src.sendSuccess(() -> Component.literal(uit), false);
        return 1;
    }
}
