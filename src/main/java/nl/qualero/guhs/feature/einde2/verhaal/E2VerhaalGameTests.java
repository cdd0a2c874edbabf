package nl.qualero.guhs.feature.einde2.verhaal;

import java.util.Arrays;
import java.util.List;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;

import nl.qualero.guhs.feature.einde2.Einde2Haken;
import nl.qualero.guhs.feature.einde2.Einde2Ids;
import nl.qualero.guhs.feature.einde2.reizen.E2Reizen;
import nl.qualero.guhs.feature.guhpad.GroteVerhalen;
import nl.qualero.guhs.feature.verhaal.Cutscene;
import nl.qualero.guhs.feature.verhaal.Sluiers;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * De GameTests van het einde2-verhaal.
 *
 * <p>{@code einde2VerhaalKeten} loopt de hele hoofdstukkenketen door: de beginstaat, elk hoofdstuk
 * apart, de {@code geleerd}-vlag, de finale, de koppeling tussen lijnen en structuren, de toegang van
 * een gast via een gastheer en het wissen. Daarna wordt gecontroleerd dat een gezongen zin in een
 * cutscene geen pauze krijgt.
 */
public class E2VerhaalGameTests {

    private static final String BATCH = "einde2_verhaal";
    private static final String EMPTY = "empty";

    /** Aantal stappen voor elk hoofdstuk zonder echte Verhaallijn. */
    private static final int STAND_IN_STAPPEN = 4;

    private static ServerPlayer speler(final GameTestHelper helper) {
        final ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(GameType.SURVIVAL);
        return p;
    }

    @GuhTest(template = EMPTY, batch = BATCH)
    public static void einde2VerhaalKeten(final GameTestHelper helper) {
        // Hoofdstukken zonder Verhaallijn krijgen tijdelijk een stand-in; na de test gaan ze weer weg.
        final List<String> standIn = E2Verhaal.HOOFDSTUKKEN.stream()
                .filter(lijn -> E2Verhaal.lijn(lijn) == null).toList();
        // STAND_IN is static and shared, so every entry added here is removed in the finally
        // block. Chapters that have a real Verhaallijn are never touched.
        standIn.forEach(lijn -> E2Verhaal.STAND_IN.put(lijn, STAND_IN_STAPPEN));

        final ServerPlayer p = speler(helper);
        final ServerPlayer gast = speler(helper);
        final String lucht = "zuidelijke_luchttempel";
        final String water = "noordelijke_waterstam";
        final String aarde = "ba_sing_guh";
        final String vuur = "vuurnatie_hoofdstad";
        // The try makes cleanup run even when an assertion throws halfway.
        try {
            // --- een nieuwe speler: alle verhaalstructuren dicht ---
            helper.assertTrue(!E2Verhaal.magBeginnen(p) && E2Verhaal.ontgrendeld(p).isEmpty()
                            && !E2Verhaal.open(p, lucht)
                            && Sluiers.isVerborgen(p, lucht)
                            && E2Verhaal.open(p, "leegtehaven"),
                    "a new player: all four closed");

            // --- hoofdstuk 1 begonnen: alleen de luchttempel opent ---
            E2VerhaalDev.zetTot(p, "guhvatar_lucht", 1);
            helper.assertTrue(E2Verhaal.magBeginnen(p)
                            && E2Verhaal.stap(p, "guhvatar_lucht") == 1
                            && E2Verhaal.ontgrendeld(p).equals(List.of(lucht))
                            && E2Verhaal.open(p, lucht)
                            && !E2Verhaal.open(p, water)
                            && Sluiers.open(p, lucht) && !Sluiers.open(p, water),
                    "chapter 1 begun: only the air temple");

            // --- de geleerd-vlag telt al voordat het hoofdstuk klaar is ---
            helper.assertTrue(!E2Verhaal.elementGeleerd(p, Einde2Ids.Element.LUCHT)
                            && !Einde2Haken.ELEMENT_GELEERD.test(p, Einde2Ids.Element.LUCHT),
                    "air not learnt yet");
            E2VerhaalDev.vlag(p, "guhvatar_lucht", "geleerd", true);
            helper.assertTrue(E2Verhaal.elementGeleerd(p, Einde2Ids.Element.LUCHT)
                            && E2Verhaal.vlag(p, "guhvatar_lucht", "geleerd")
                            && !E2Verhaal.klaar(p, "guhvatar_lucht"),
                    "the flag geleerd counts before the chapter is done");

            // --- hoofdstuk 1 klaar: de waterstam gaat open ---
            E2VerhaalDev.zetTot(p, "guhvatar_water", 0);
            // Setting water to 0 finishes every earlier chapter through klaar, so air is done. The
            // water structure is unlocked even though water itself has no steps yet.
            helper.assertTrue(E2Verhaal.klaar(p, "guhvatar_lucht")
                            && E2Verhaal.ontgrendeld(p).equals(List.of(lucht, water))
                            && !E2Verhaal.open(p, aarde)
                            && E2Verhaal.elementGeleerd(p, Einde2Ids.Element.LUCHT)
                            && !E2Verhaal.elementGeleerd(p, Einde2Ids.Element.WATER)
                            && Einde2Haken.VERHAAL_KLAAR.test(p, "guhvatar_lucht")
                            && !Einde2Haken.VERHAAL_KLAAR.test(p, "guhvatar_water"),
                    "chapter 1 done: the water tribe opens");

            // --- op hoofdstuk 4 staan ze allemaal open; alleen de finale wacht ---
            E2VerhaalDev.zetTot(p, "guhvatar_vuur", 1);
            // This relies on vuur being the fourth entry in HOOFDSTUKKEN, so the three before it
            // are finished. Earth counts as learnt here without any geleerd flag, because its
            // chapter is done.
            helper.assertTrue(E2Verhaal.ontgrendeld(p).equals(Einde2Ids.VERHAAL_STRUCTUREN)
                            && E2Verhaal.elementGeleerd(p, Einde2Ids.Element.AARDE)
                            && !E2Verhaal.elementGeleerd(p, Einde2Ids.Element.VUUR)
                            && !E2Verhaal.finaleKlaar(p)
                            && E2Verhaal.bekendeGebouwen(p, true).equals(Einde2Ids.VERHAAL_STRUCTUREN),
                    "chapter 4: every story structure, the finale not yet");

            // --- de finale klaar: het grote verhaal is af ---
            E2VerhaalDev.zetTot(p, "guhvatar_finale", 104);
            final GroteVerhalen.GrootVerhaal groot = GroteVerhalen.van("guhvatar");
            helper.assertTrue(E2Verhaal.finaleKlaar(p)
                            && E2Verhaal.klaar(p, "guhvatar_vuur")
                            && E2Verhaal.elementGeleerd(p, Einde2Ids.Element.VUUR)
                            && groot != null && groot == E2Verhaal.grootVerhaal()
                            && groot.klaar(p) && !groot.klaar(gast)
                            && groot.wereld() == GroteVerhalen.Wereld.GUHEINDE
                            && groot.structuren().equals(Einde2Ids.VERHAAL_STRUCTUREN)
                            && groot.lijnen().equals(E2Verhaal.HOOFDSTUKKEN),
                    "the finale: the big story of the Guhpad is done");

            // --- lijnen en structuren horen bij elkaar ---
            helper.assertTrue(E2Verhaal.lijnVan(vuur).equals("guhvatar_vuur")
                            && E2Verhaal.structuurVan("guhvatar_finale").equals(vuur)
                            && E2Verhaal.lijnVan("omashguh") == null
                            && GroteVerhalen.wereldVan("guhvatar_water")
                                    == GroteVerhalen.Wereld.GUHEINDE,
                    "lines and structures");

            // --- de gast zonder gastheer: dicht ---
            helper.assertTrue(!E2Verhaal.open(gast, vuur)
                            && E2Reizen.gastheer(gast) == null,
                    "the guest alone: closed");

            // --- met de gastheer erbij gaat de deur open ---
            E2Verhaal.gastheer = gastje -> gastje == gast ? p : null;
            // The hook is swapped only for this check. The guest gets access through the host
            // while their own unlock and step stay untouched.
            helper.assertTrue(E2Verhaal.open(gast, vuur)
                            && Sluiers.open(gast, vuur)
                            // de eigen voortgang van de gast blijft ongewijzigd
                            && !E2Verhaal.ontgrendeld(gast, vuur)
                            && E2Verhaal.stap(gast, "guhvatar_vuur") == 0,
                    "the guest with the host: open, and nothing of their own changed");
            // The real lookup is restored before the next assertion. E2Reizen.gastheer gives null
            // for this guest, as checked above.
            E2Verhaal.gastheer = E2Reizen::gastheer;
            helper.assertTrue(!E2Verhaal.open(gast, vuur), "the host gone: closed again");

            // --- wis zet een hoofdstuk terug: de deur is weer dicht ---
            E2VerhaalDev.wis(p, "guhvatar_lucht");
            // The wipe also clears the geleerd flag set earlier, and not only the step.
            helper.assertTrue(E2Verhaal.stap(p, "guhvatar_lucht") == 0
                            && !E2Verhaal.vlag(p, "guhvatar_lucht", "geleerd")
                            && !E2Verhaal.open(p, lucht),
                    "wiped: the air temple closes again");
        } finally {
            // stand-ins en voortgang opruimen, en de spelers weg
            E2Verhaal.gastheer = E2Reizen::gastheer;
            standIn.forEach(E2Verhaal.STAND_IN::remove);
            for (final String l : E2Verhaal.HOOFDSTUKKEN) {
                E2VerhaalDev.wis(p, l);
            }
            // Both mock players are discarded straight away so they do not stay in the test level.
            helper.getLevel().removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
            helper.getLevel().removePlayerImmediately(gast, Entity.RemovalReason.DISCARDED);
        }

        // --- een gezongen zin krijgt geen pauze ---
        final Cutscene s = Cutscene.maak("einde2_verhaal_lied_test")
                .duur(100)
                .zeg(10, "", "a", 20)
                .lied(30, "b", 20)
                .zeg(50, "", "c", 20)
                .bouw();
        // 35.0 falls inside the sung line, which starts at 30 and lasts 20.
        final Cutscene.Zeg lied = s.zinOp(35.0);
        // The expected pauses match the last tick of each spoken line: 10+20-1 = 29 and 50+20-1 =
        // 69. The sung line would give 49, and 49 must be absent.
        helper.assertTrue(Arrays.equals(s.pauzes(), new int[]{29, 69})
                        && lied != null && lied.lied() && lied.spreker().isEmpty()
                        && !s.zinOp(15.0).lied(),
                "a sung line has no pause: " + Arrays.toString(s.pauzes()));
        helper.succeed();
    }
}
