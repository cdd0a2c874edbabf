/*
 * Registers developer-only "d2heen" subcommands in the shared SpCommando group. They replay a
 * scene on its anchor, show the story card again, put the player into the drive or the pub
 * stand-still game, and forget the player's own sp_d2_heen state. Each handler works on the
 * executing player and returns 1 on success or 0 on failure as the Brigadier result.
 */
package nl.qualero.guhs.feature.einde2.spd2heen;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.feature.einde2.spverhaal.SpCommando;
import nl.qualero.guhs.feature.einde2.spverhaal.SpVerhaalDev;
import nl.qualero.guhs.feature.verhaal.Cutscene;
import nl.qualero.guhs.feature.verhaal.Cutscenes;
import nl.qualero.guhs.feature.verhaal.Verteller;

final class E2SpD2HeenCommando {
    private E2SpD2HeenCommando() {

    }

    /**
     * When SpCommando.dev() is false, nothing is registered, so these commands do not exist at
     * all.
     */
    static void register(RegisterCommandsEvent event) {
        if (!SpCommando.dev()) {
            return;
        }
        // The "scene" suggestions come from the SpD2Heen.ANKERS keys, but scene() also needs
        // D2Scenes.van to know the name, so a suggested name can still fail.
        SpCommando.groep(event, Commands.literal("d2heen")
                // een scene los spelen op zijn anker
                .then(Commands.literal("scene")
                        .then(Commands.argument("naam", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                        SpD2Heen.ANKERS.keySet(), b))
                                .executes(c -> scene(c.getSource(),
                                        StringArgumentType.getString(c, "naam")))))
                .then(Commands.literal("kaart")
                        .executes(c -> {
                            ServerPlayer s = c.getSource().getPlayerOrException();
                            // The card is forgotten first so Verteller.toon shows it again even if
                            // it was already seen; the result is 1 only when it is actually shown.
                            Verteller.vergeet(s, "einde2_sp_d2_heen");
                            return Verteller.toon(s, "einde2_sp_d2_heen", null) ? 1 : 0;
                        }))
                .then(Commands.literal("spel")
                        .then(Commands.literal("kroeg")
                                .executes(c -> kroeg(c.getSource()))))
                .then(Commands.literal("rit")
                        .executes(c -> rit(c.getSource())))
                .then(Commands.literal("wis")
                        .executes(c -> {
                            // This passes true, unlike kroeg and rit, which pass false; the reply
                            // says seen scenes are forgotten as well as own state.
                            SpD2Heen.wisEigen(c.getSource().getPlayerOrException(), true);
                            c.getSource().sendSuccess(() -> Component.literal("sp_d2_heen: own state and seen scenes forgotten"), false);
                            return 1;
                        })));
    }

    /** Speelt een scene opnieuw op zijn anker, los van de hints. */
    private static int scene(CommandSourceStack src, String naam) throws CommandSyntaxException {
        ServerPlayer speler = src.getPlayerOrException();
        String[] anker = SpD2Heen.ANKERS.get(naam);
        Cutscene s = D2Scenes.van(naam);
        // D2Plek.blok gives null outside the Guheinde or for an unknown structure or place, so one
        // null check covers an unknown name and the wrong level.
        BlockPos a = anker == null ? null
                : D2Plek.blok(speler, anker[0], anker[1]);
        if (s == null || a == null) {
            src.sendFailure(Component.literal("sp_d2_heen: no scene " + naam + " here (" + SpD2Heen.ANKERS.keySet() + "; be in the Guheinde)"));
            return 0;
        }
        // Forgetting the scene id first lets an already-seen scene play again. The duration is in
        // ticks, so a duur of 100 reports "5.0 s".
        Cutscenes.vergeet(speler, s.id());
        boolean ok = Cutscenes.speel(speler, s, a, Rotation.NONE, null);
        src.sendSuccess(() -> Component.literal("sp_d2_heen: scene " + naam
                + (ok ? " plays (" + s.duur() / 20.0 + " s)" : " could not start")), false);
        return ok ? 1 : 0;
    }

    /** Zet de speler op stap 4 en start het stilstaanspel in de kroeg. */
    private static int kroeg(CommandSourceStack src) throws CommandSyntaxException {
        ServerPlayer speler = src.getPlayerOrException();
        // Step 4 of "sponsguh_kroon" is the pub hint in D2Hints. Own state is cleared with false,
        // so seen scenes are kept before the game starts at the current server tick.
        SpVerhaalDev.zetTot(speler, "sponsguh_kroon", 4);
        SpD2Heen.wisEigen(speler, false);
        boolean ok = Kroeg.start(speler, speler.level().getServer().getTickCount());
        src.sendSuccess(() -> Component.literal(ok
                ? "sp_d2_heen: the stand-still game runs"
                : "sp_d2_heen: De Ruige Kroeg is not known here"), false);
        return ok ? 1 : 0;
    }

    /** Zet de speler op stap 3, zet de auto neer en laat de speler instappen. */
    private static int rit(CommandSourceStack src) throws CommandSyntaxException {
        ServerPlayer speler = src.getPlayerOrException();
        // Step 3 is the drive. A null start means Bikinibodem is unknown here, and the ||
        // short-circuit then skips placing the car; a null from Rit.zetAuto fails the same way.
        SpVerhaalDev.zetTot(speler, "sponsguh_kroon", 3);
        SpD2Heen.wisEigen(speler, false);
        Vec3 start = D2Plek.staan(speler, D2Plek.BB, "mobiel_start");
        if (start == null || Rit.zetAuto(speler) == null) {
            src.sendFailure(Component.literal("sp_d2_heen: Bikinibodem is not known here"));
            return 0;
        }
        // Boarding happens only after the car has been placed successfully.
        Rit.instappen(speler);
        src.sendSuccess(() -> Component.literal("sp_d2_heen: behind the wheel, drive east to De Ruige Kroeg"), false);
        return 1;
    }
}
