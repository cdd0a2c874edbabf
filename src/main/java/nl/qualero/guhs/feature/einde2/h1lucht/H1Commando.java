package nl.qualero.guhs.feature.einde2.h1lucht;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.einde2.appa.Appa;
import nl.qualero.guhs.feature.einde2.appa.Momo;
import nl.qualero.guhs.feature.einde2.verhaal.E2Hervat;
import nl.qualero.guhs.feature.einde2.verhaal.E2VerhaalDev;
import nl.qualero.guhs.feature.verhaal.Cutscene;
import nl.qualero.guhs.feature.verhaal.Cutscenes;
import nl.qualero.guhs.feature.verhaal.Verteller;

/**
 * {@code /guhs einde2 h1 ...}: testcommando's voor hoofdstuk 1.
 *
 * <ul>
 *   <li>{@code ga <stap>} — zet hoofdstuk 1 op een stap en zet de speler op
 *       de bijbehorende plek.</li>
 *   <li>{@code scene <naam>} — speel één tussenfilmpje op zijn eigen ankerplek.</li>
 *   <li>{@code wis} — vergeet hoofdstuk 1 en alle h1-scènes: weer met stap 0.</li>
 *   <li>{@code goal} — roept {@link Luchtbal#goal} aan.</li>
 * </ul>
 *
 * <p>Niet in de productie-build; vereist gamemaster-rechten.
 */
public final class H1Commando {

    /**
     * De stappen op volgorde; de index is het stapnummer. {@code ga vlucht_zuka}
     * is ook stap 9, {@code ga klaar} is stap 10.
     */
    static final List<String> STAPPEN = List.of("kaasbol", "vlucht", "hal", "luchtbal",
            "scooter", "zweven", "momo", "stal", "deur", "zuka");

    /**
     * These two names are not in STAPPEN. ga maps them to steps 9 and 10 by hand.
     */
    static final String VLUCHT_ZUKA = "vlucht_zuka";
    static final String KLAAR = "klaar";

    private H1Commando() {}

    static void register(RegisterCommandsEvent event) {
        // alleen buiten de productie-build
        if (FMLEnvironment.isProduction()) return;

        List<String> namen = new ArrayList<>(STAPPEN);
        namen.add(VLUCHT_ZUKA);
        namen.add(KLAAR);

        // This assumes every id in H1Scenes.ALLE starts with the prefix, which scene() puts back.
        // A shorter id throws here, when the commands are registered.
        List<String> scenes = H1Scenes.ALLE.stream()
                .map(s -> s.id().substring("einde2_h1_lucht_".length())).toList();

        event.getDispatcher().register(Commands.literal("guhs")
                .then(Commands.literal("einde2")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.literal("h1")
                                .then(Commands.literal("ga")
                                        .then(Commands.argument("stap", StringArgumentType.word())
                                                .suggests((c, b) ->
                                                        SharedSuggestionProvider.suggest(namen, b))
                                                .executes(c -> ga(
                                                        c.getSource(),
                                                        StringArgumentType.getString(c, "stap")))))
                                .then(Commands.literal("scene")
                                        .then(Commands.argument("naam", StringArgumentType.word())
                                                .suggests((c, b) ->
                                                        SharedSuggestionProvider.suggest(scenes, b))
                                                .executes(c -> scene(c.getSource(),
                                                        StringArgumentType.getString(c, "naam")))))
                                .then(Commands.literal("wis")
                                        .executes(c -> wis(c.getSource())))
                                .then(Commands.literal("goal")
                                        .executes(c -> {
                                            // getPlayerOrException throws for a non-player source,
                                            // such as the console.
                                            Luchtbal.goal(c.getSource().getPlayerOrException());
                                            return 1;
                                        })))));
    }

    /** Een commando-fout als tekstmelding. */
    private static int fout(CommandSourceStack src, String tekst) {
        src.sendFailure(Component.literal(tekst));
        return 0;
    }

    /** Ruim alle lopende h1-staat van de speler op. */
    static void opruimen(ServerPlayer p) {
        Luchtbal.stop(p);
        Training.vergeet(p);
        MomoJacht.stop(p);
        Ontsnapping.stop(p);
        Kaasbol.weg(p);
        Tempel.vergeet(p.getUUID());
    }

    /** {@code ga <stap>}: zet hoofdstuk 1 op stap N en zet de speler op die plek. */
    static int ga(CommandSourceStack src, String naam) throws CommandSyntaxException {
        ServerPlayer p = src.getPlayerOrException();

        int stap;
        // Names are tried first, then STAPPEN, then a number. Numbers are clamped, so "15" becomes
        // 10 and "-3" becomes 0. A plain "9" takes the rustpunt_5 path, not vlucht_zuka, and "10"
        // acts like klaar.
        if (naam.equals(VLUCHT_ZUKA)) {
            stap = 9;
        } else if (naam.equals(KLAAR)) {
            stap = 10;
        } else if (STAPPEN.contains(naam)) {
            stap = STAPPEN.indexOf(naam);
        } else {
            try {
                stap = Math.max(0, Math.min(10, Integer.parseInt(naam)));
            } catch (NumberFormatException e) {
                return fout(src, "unknown step " + naam + " (" + STAPPEN + ", "
                        + VLUCHT_ZUKA + ", " + KLAAR + ")");
            }
        }

        ServerLevel g = E2H1Lucht.guheinde(p.level().getServer());
        if (g == null) {
            return fout(src, "no Guheinde");
        }
        // na de kaasbol moet de plek van de tempel bekend zijn; anders wordt
        // hij gezocht en volgt een melding
        if (stap > 0 && !Plekken.bekend(g, "zuidelijke_luchttempel")) {
            Plekken.zoekVooruit(g);
            return fout(src, "the spot of the Zuidelijke Luchttempel"
                    + " is still being worked out: try again in a few seconds");
        }

        // stap 0 terwijl de speler al in het verhaal zit: niets wissen,
        // alleen naar de kaasbol zetten
        if (stap == 0 && E2Hervat.kanVerder(p)) {
            BlockPos bol = Kaasbol.plek(g);
            // The ball's position offset by (-6, -4) is used when known. Otherwise a fixed column
            // is used, with y from the surface heightmap.
            int x = bol != null ? bol.getX() - 6 : 72;
            int z = bol != null ? bol.getZ() - 4 : 0;
            int y = bol != null ? bol.getY()
                    : g.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            // +0.5 centres the player on the block, and +0.1 lifts them just clear of the floor.
            p.teleportTo(g, x + 0.5, y + 0.1, z + 0.5, Set.of(),
                    -60, 0, true);
            src.sendSuccess(() -> Component.literal("h1: you are in the story ("
                    + E2Hervat.huidig(p).id() + " step " + E2Hervat.huidig(p).stap(p)
                    + "): nothing wiped. Click the kaasbol to go back to your step."
                    + " A fresh start: /guhs einde2 h1 wis, then ga kaasbol."), false);
            return 1;
        }

        opruimen(p);

        if (stap == 10) {
            // klaar: zet stap 9, geef Appa en Momo en rond de tempel af
            E2VerhaalDev.zetTot(p, "guhvatar_lucht", 9);
            Appa.geef(p);
            Momo.geef(p);
            Tempel.afronden(p);
            src.sendSuccess(() -> Component.literal(
                    "h1: the chapter done (rewards, flag geleerd, the flight to the Waterstam)"),
                    false);
            return 1;
        }

        E2VerhaalDev.zetTot(p, "guhvatar_lucht", stap);
        // begin runs after zetTot, so it sees the new step.
        E2H1Lucht.LIJN.begin(p);

        // wat er bij eerdere stappen al gebeurd is: Appa vanaf stap 1, Momo
        // na stap 6, het zadel en de appels na stap 7
        if (stap >= 1) {
            Appa.geef(p);
        }
        if (stap > 6) {
            Momo.geef(p);
        }
        if (stap > 7) {
            E2H1Lucht.LIJN.vlag(p, "zadel", true);
            E2H1Lucht.LIJN.teller(p, "appels", 3);
        }

        switch (stap) {
            case 0 -> {         // bij de kaasbol
                BlockPos bol = Kaasbol.plek(g);
                int x = bol != null ? bol.getX() - 6 : 72;
                int z = bol != null ? bol.getZ() - 4 : 0;
                int y = bol != null ? bol.getY()
                        : g.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                p.teleportTo(g, x + 0.5, y + 0.1, z + 0.5, Set.of(),
                        -60, 0, true);
            }
            case 1 -> {         // de vlucht vanaf de kaasbol
                Kaasbol.vlieg(p);
            }
            case 2 -> {         // bij de poort
                E2H1Lucht.zetNaar(p, "poort", 180);
            }
            case 3 -> {         // bij de taartenbank
                E2H1Lucht.zetNaar(p, "taartenbank", 90);
            }
            case 4 -> {         // voor de scooter
                E2H1Lucht.zetNaar(p, "scooter_start", 6, 0, 0, 90);
            }
            case 5 -> {         // op het balkon van de training
                Training.naarBalkon(p);
            }
            case 6 -> {         // bij de zweeflanding, Momo jat iets
                E2H1Lucht.zetNaar(p, "zweef_landing", 180);
                MomoJacht.jat(p);
            }
            case 7 -> {         // bij rustpunt 4
                E2H1Lucht.zetNaar(p, "rustpunt_4", 0);
            }
            case 8 -> {         // bij de werkplaatsdeur
                E2H1Lucht.zetNaar(p, "werkplaatsdeur", -6, 0, 0, -90);
            }
            // Only step 9 reaches here. 10 returned earlier, and the clamp keeps numbers at 10 or
            // below.
            default -> {        // 9: de vlucht voor Zuka, of rustpunt 5
                if (naam.equals(VLUCHT_ZUKA)) {
                    // op de steiger, met het schip zichtbaar en de
                    // ontsnapping gestart
                    E2H1Lucht.zetNaar(p, "steiger", -90);
                    E2H1Lucht.LIJN.vlag(p, "schip", true);
                    Ontsnapping.toonSchip(p);
                    Ontsnapping.start(p);
                } else {
                    E2H1Lucht.zetNaar(p, "rustpunt_5", -90);
                }
            }
        }

        // This is an effectively final copy for the message lambda.
        int s = stap;
        src.sendSuccess(() -> Component.literal("h1: at step " + s + " ("
                + (naam.equals(VLUCHT_ZUKA) ? VLUCHT_ZUKA : STAPPEN.get(s)) + ")"), false);
        return 1;
    }

    /** {@code scene <naam>}: speel één h1-tussenfilmpje op zijn eigen ankerplek. */
    static int scene(CommandSourceStack src, String naam) throws CommandSyntaxException {
        ServerPlayer p = src.getPlayerOrException();
        Cutscene s = Cutscene.van("einde2_h1_lucht_" + naam);
        if (s == null) {
            return fout(src, "no scene " + naam);
        }
        ServerLevel g = E2H1Lucht.guheinde(p.level().getServer());

        // sommige scènes spelen op een vaste plek bij de tempel; knipoog_sjokkel
        // op het knipoog-anker, de rest bij de kaasbol of naast de speler
        String plek = switch (naam) {
            case "aankomst" -> "aankomst_speler";
            case "zuka_steiger" -> "steiger";
            case "hal" -> "voetstuk_leeg";
            case "geleerd" -> "appa_kamp";
            case "momo" -> "momo_eind";
            default -> null;
        };
        BlockPos anker;
        if (naam.equals("knipoog_sjokkel")) {
            // Without a Guheinde level the anchor stays null and the command fails below.
            anker = g == null ? null : Training.knipoogAnker(g);
        } else if (plek != null) {
            anker = g == null ? null : E2H1Lucht.plek(g, plek);
        } else {
            KaasbolEntity bol = Kaasbol.van(p);
            // With no ball, the fallback is 4 blocks in +x and 3 in +z from the player.
            anker = bol != null
                    ? bol.blockPosition()
                    : p.blockPosition().offset(4, 0, 3);
        }
        if (anker == null) {
            return fout(src, "the temple's spot is not known yet");
        }
        // Only table-anchored scenes demand the Guheinde. knipoog_sjokkel has no plek, so it skips
        // this check.
        if (plek != null && p.level() != g) {
            return fout(src, "go to the Guheinde first (the scene plays at the temple)");
        }

        Cutscenes.vergeet(p, s.id());
        // The steiger scene needs the ship flag set and the ship shown before it plays.
        if (naam.equals("zuka_steiger")) {
            E2H1Lucht.LIJN.vlag(p, "schip", true);
            Ontsnapping.toonSchip(p);
        }
        Cutscenes.speel(p, s, anker, Rotation.NONE, null);
        return 1;
    }

    /** {@code wis}: vergeet hoofdstuk 1 en alle h1-scènes (weer met stap 0). */
    static int wis(CommandSourceStack src) throws CommandSyntaxException {
        ServerPlayer p = src.getPlayerOrException();
        opruimen(p);
        E2VerhaalDev.wis(p, "guhvatar_lucht");
        // This walks the same list that feeds the scene suggestions, so every suggested scene is
        // forgotten.
        for (Cutscene s : H1Scenes.ALLE) {
            Cutscenes.vergeet(p, s.id());
        }
        Verteller.vergeet(p, "einde2_h1_lucht");
        src.sendSuccess(() -> Component.literal("h1: chapter 1 forgotten"), false);
        return 1;
    }
}
