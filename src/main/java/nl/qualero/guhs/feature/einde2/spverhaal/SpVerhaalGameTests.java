/*
 * GameTests that drive mock survival players through the two-part Sponsguh story in Einde 2, and
 * check that every line has a place and texts for each step. The chain test goes in a fixed order:
 * the gate while the Guhvatar story is unfinished, a guest with a finished host, part 1 (the
 * recipe line), part 2 (the crown line), then the dev helpers. Its steps share one player's
 * progress, so each step assumes the ones before it. It also swaps the static SpVerhaal.gastheer
 * function and restores it in the finally block, together with wiping both players' progress.
 */
package nl.qualero.guhs.feature.einde2.spverhaal;

import java.util.List;
import java.util.Map;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;

import nl.qualero.guhs.feature.einde2.Einde2Haken;
import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.einde2.reizen.E2Reizen;
import nl.qualero.guhs.feature.einde2.verhaal.E2Hervat;
import nl.qualero.guhs.feature.einde2.verhaal.E2Verhaal;
import nl.qualero.guhs.feature.einde2.verhaal.E2VerhaalDev;
import nl.qualero.guhs.feature.guhpad.GroteVerhalen;
import nl.qualero.guhs.feature.verhaal.Sluiers;
import nl.qualero.guhs.feature.verhaal.Verhaallijn;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.taal.NlTekst;

/**
 * GameTests voor het Sponsguh-verhaal in Einde 2: de keten van beide delen, en de plekken
 * en teksten per stap.
 */
public class SpVerhaalGameTests {

    /**
     * Both tests run in this batch on the same empty template.
     */
    private static final String BATCH = "einde2_sp_verhaal";
    private static final String EMPTY = "empty";

    /**
     * Gives a fresh mock player in survival mode; the chain test makes two of them, one acting as
     * the host of the other.
     */
    private static ServerPlayer speler(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(GameType.SURVIVAL);
        return p;
    }

    /** Een echte stap gaat via de verhaallijn, de rest via de stand-in. */
    private static boolean verder(ServerPlayer p, String lijn, int stap) {
        // Steps that SpStappen marks as real go through the verhaallijn; all others are completed
        // by SpStandIn. Both paths return whether the step moved on, so the tests expect true once
        // and false when the same step is repeated.
        return SpStappen.isEcht(lijn, stap) ? SpVerhaal.lijn(lijn).verder(p, stap) : SpStandIn.voltooi(p, lijn, stap);
    }

    @GuhTest(template = EMPTY, batch = BATCH)
    public static void spVerhaalKeten(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        // Een aparte speler als gastheer.
        ServerPlayer gast = speler(helper);
        // Structure ids used as sluier keys, travel targets and list entries throughout the chain.
        String bb = "bikinibodem";
        String sp = "schelpenstad";
        // The finally block must run even when an assertion throws, so the shared state is always
        // put back.
        try {
            // 1. Voor het Guhvatar-verhaal: beide plekken dicht, en geen reisdoel.
            helper.assertTrue(!SpVerhaal.magBeginnen(p) && !SpVerhaal.open(p)
                            && Sluiers.isVerborgen(p, bb) && Sluiers.isVerborgen(p, sp)
                            && SpVerhaal.gebouwen(p).isEmpty()
                            && !E2Verhaal.bekendeGebouwen(p, false).contains(bb)
                            && SpVerhaal.reisDoel(p) == null,
                    "before the Guhvatar story: both places shut");
            // De poort spreekt hoogstens eens per 6000 tikken.
            helper.assertTrue(SpPoort.vertel(p, 1_000L) && !SpPoort.vertel(p, 6_999L)
                            && SpPoort.vertel(p, 7_000L),
                    "the gate's three lines at most once per 6000 ticks");
            // Only the Sponsguh places get a hotbar message from Sluiers.BERICHTEN; the Guhdalf
            // structure must map to none.
            helper.assertTrue("gui.guhs.einde2_sp_verhaal.poort.balk".equals(Sluiers.BERICHTEN.get(bb))
                            && Sluiers.BERICHTEN.get(sp) != null
                            && Sluiers.BERICHTEN.get(E2Verhaal.structuurVan("guhvatar_lucht")) == null,
                    "the Sponsguh line over the hotbar, Guhdalf's elsewhere");
            // 2. Een gast bij een gastheer die klaar is: open, zolang de gastheer er is.
            SpVerhaalDev.guhvatarKlaar(gast);
            // The host lookup is a static function from player to host. This lambda makes gast the
            // host of p and returns null for anyone else, so p counts as open only through its
            // host's finished Guhvatar story.
            SpVerhaal.gastheer = hoofd -> hoofd == p ? gast : null;
            helper.assertTrue(SpVerhaal.open(p) && Sluiers.open(p, bb) && !SpVerhaal.magBeginnen(p),
                    "the guest with the host: open");
            // Putting the normal lookup back removes the host, and p falls back to its own
            // unfinished state.
            SpVerhaal.gastheer = E2Reizen::gastheer;
            helper.assertTrue(!SpVerhaal.open(p),
                    "the host gone: shut again");
            // 3. Het Guhvatar-verhaal zelf klaar: open, en Bikinibodem op Appa's lijst.
            SpVerhaalDev.guhvatarKlaar(p);
            helper.assertTrue(SpVerhaal.open(p) && Sluiers.open(p, bb) && Sluiers.open(p, sp)
                            && SpVerhaal.gebouwen(p).equals(List.of(bb))
                            && E2Verhaal.bekendeGebouwen(p, false).contains(bb)
                            && !E2Verhaal.bekendeGebouwen(p, true).contains(bb),
                    "the Guhvatar story done: open, Bikinibodem on Appa's list");

            // 4. Deel 1: het recept van de burger.
            helper.assertTrue(E2Hervat.huidig(p) == null,
                    "not begun: no story to go on with");
            // Beginning part 1 makes it the current story for E2Hervat and sets the travel target
            // to Bikinibodem.
            SpVerhaal.RECEPT_LIJN.begin(p);
            helper.assertTrue(E2Hervat.huidig(p) == SpVerhaal.RECEPT_LIJN
                            && E2Hervat.isEinde2(SpVerhaal.RECEPT_LIJN)
                            && SpVerhaal.reisDoel(p).equals(bb)
                            && !SpVerhaal.actief(p, "sponsguh_kroon"),
                    "part 1 begun: it is the story now");
            // Appa's gouden rij ("Verder met het verhaal") vliegt naar Bikinibodem.
            helper.assertTrue(bb.equals(E2Reizen.verhaalDoel(p)),
                    "merge_skelet: Appa's gold row (Verder met het verhaal) flies to Bikinibodem");
            // Eleven steps, 0 to 10. kentRecept must be false up to and including s = 9, and true
            // at s = 10 once steps 0 to 9 are done. Each step must move on exactly once, and the
            // stored step becomes s + 1.
            for (int s = 0; s < 11; s++) {
                helper.assertTrue(SpVerhaal.kentRecept(p) == (s > 9),
                        "the recipe known only after step 9 (at " + s + ")");
                helper.assertTrue(verder(p, "sponsguh_recept", s)
                                && !verder(p, "sponsguh_recept", s)
                                && SpVerhaal.stap(p, "sponsguh_recept") == s + 1,
                        "part 1 step " + s + " moves on once");
            }
            // After step 10 the recipe is done; the burger hook holds for p but not for gast, who
            // never began part 1.
            helper.assertTrue(SpVerhaal.receptKlaar(p)
                            && Einde2Haken.KNABBELBURGER_RECEPT.test(p)
                            && !Einde2Haken.KNABBELBURGER_RECEPT.test(gast)
                            && Einde2Haken.VERHAAL_KLAAR.test(p, "sponsguh_recept"),
                    "part 1 done: the grill bakes for this player");
            // Na deel 1 is deel 2 aan de beurt.
            helper.assertTrue(SpVerhaal.KROON_LIJN.aanDeBeurt(p)
                            && SpVerhaal.actief(p, "sponsguh_kroon")
                            && E2Hervat.huidig(p) == SpVerhaal.KROON_LIJN,
                    "part 2 follows part 1");

            // 5. Deel 2: het reisdoel is Schelpenstad bij stap 4 t/m 9, anders Bikinibodem;
            //    Schelpenstad staat op Appa's lijst vanaf stap 3.
            for (int s = 0; s < 12; s++) {
                // The travel target follows the part 2 step: s = 3 gives Bikinibodem, s = 4 to 9
                // give Schelpenstad, and s = 10 gives Bikinibodem again. Appa's gold row must
                // always name the same place.
                String doel = SpVerhaal.reisDoel(p);
                helper.assertTrue(doel.equals(s >= 4 && s <= 9 ? sp : bb)
                                && doel.equals(E2Reizen.verhaalDoel(p)),
                        "part 2 step " + s + ": Appa's place (and his gold row) " + doel);
                // Schelpenstad joins the list of buildings from s = 3 onward and stays there,
                // unlike the travel target.
                helper.assertTrue(SpVerhaal.gebouwen(p).contains(sp) == (s >= 3),
                        "Schelpenstad on Appa's list from the drive on (at " + s + ")");
                // The twelfth step (s = 11) finishes part 2, which the next check depends on.
                helper.assertTrue(verder(p, "sponsguh_kroon", s)
                                && !verder(p, "sponsguh_kroon", s),
                        "part 2 step " + s + " moves on once");
            }
            // De hele keten is het grote verhaal van de Guhpad.
            GroteVerhalen.GrootVerhaal groot = GroteVerhalen.van("sponsguh");
            // The finished chain must be the registered "sponsguh" big story: same object, done
            // for p only, in the Guheinde world, made of exactly SpVerhaal.LIJNEN, and with
            // Bikinibodem as its only structure.
            helper.assertTrue(SpVerhaal.klaar(p) && groot != null && groot == SpVerhaal.grootVerhaal()
                            && groot.klaar(p) && !groot.klaar(gast)
                            && groot.wereld() == GroteVerhalen.Wereld.GUHEINDE
                            && groot.lijnen().equals(SpVerhaal.LIJNEN)
                            && groot.structuren().equals(List.of(bb))
                            && GroteVerhalen.wereldVan("sponsguh_kroon") == GroteVerhalen.Wereld.GUHEINDE,
                    "the whole story: the big story of the Guhpad is done");
            // Alles klaar: geen verhaal meer, geen reisdoel, en beide delen tellen mee.
            helper.assertTrue(E2Hervat.huidig(p) == null
                            && SpVerhaal.reisDoel(p) == null && E2Reizen.verhaalDoel(p) == null
                            && Einde2Haken.groteVerhalenKlaar(p) >= 2,
                    "everything done: no story on, both parts count");

            // 6. De dev-hulp: zetTot en wis.
            SpVerhaalDev.zetTot(p, "sponsguh_kroon", 7);
            // Setting part 2 to step 7 also marks part 1 done, so the dev helper fills in earlier
            // progress.
            helper.assertTrue(SpVerhaal.receptKlaar(p) && SpVerhaal.stap(p, "sponsguh_kroon") == 7,
                    "zetTot: part 1 done, part 2 at Dennis");
            // Wiping resets both lines to step 0 and not begun. The gate must still be open
            // because p's finished Guhvatar story is kept.
            SpVerhaalDev.wis(p);
            helper.assertTrue(SpVerhaal.stap(p, "sponsguh_recept") == 0
                            && !SpVerhaal.RECEPT_LIJN.begonnen(p)
                            && SpVerhaal.open(p),
                    "wiped: the gate stays open");
        } finally {
            // Restores the host lookup so later tests in the batch see the normal behaviour even
            // after a failed assertion.
            SpVerhaal.gastheer = E2Reizen::gastheer;
            // Each player loses its Sponsguh progress and every Einde 2 chapter before leaving the
            // level, so the next run starts clean.
            for (ServerPlayer q : List.of(p, gast)) {
                SpVerhaalDev.wis(q);
                for (String l : E2Verhaal.HOOFDSTUKKEN) {
                    E2VerhaalDev.wis(q, l);
                }
                helper.getLevel().removePlayerImmediately(q, Entity.RemovalReason.DISCARDED);
            }
        }
        // Reached only when no assertion threw.
        helper.succeed();
    }

    /**
     * Elke lijn heeft een stand-in-plek per stap, en elke stap en elke variant heeft zijn teksten.
     */
    @GuhTest(template = EMPTY, batch = BATCH)
    public static void spVerhaalPlekkenEnTeksten(GameTestHelper helper) {
        for (Map.Entry<String, List<SpStappen.Plek>> e : SpStappen.STANDIN.entrySet()) {
            Verhaallijn l = SpVerhaal.lijn(e.getKey());
            helper.assertTrue(e.getValue().size() == l.stappen(),
                    e.getKey() + ": a default place for every step");
            for (int s = 0; s < l.stappen(); s++) {
                SpStappen.Plek plek = SpStappen.standIn(e.getKey(), s);
                // A missing place is allowed only for step 0 of the recipe line. Every other place
                // must name a marker that Plekken knows for its structure.
                helper.assertTrue(plek == null
                                ? s == 0 && l == SpVerhaal.RECEPT_LIJN
                                : Plekken.van(plek.structuur()).containsKey(plek.plek()),
                        e.getKey() + " step " + s + ": the marker " + plek);
                // Each step needs four texts under the line's prefix: stap, nu, waar and kort,
                // each followed by the step number.
                String base = "gui.guhs.verhalen." + e.getKey() + ".";
                for (String k : List.of("stap." + s, "nu." + s, "waar." + s, "kort." + s)) {
                    helper.assertTrue(NlTekst.has(base + k), "the text " + base + k);
                }
            }
            // Elke variant hoort bij een bestaande stap en heeft eigen teksten.
            for (String v : l.extraSleutels()) {
                // A variant key starts with its step number before the first underscore; a key
                // beginning "3_" yields 3, which must be below the step count. Variants need only
                // nu and waar texts, not stap or kort.
                helper.assertTrue(Integer.parseInt(v.substring(0, v.indexOf('_'))) < l.stappen()
                                && NlTekst.has("gui.guhs.verhalen." + e.getKey() + ".nu." + v)
                                && NlTekst.has("gui.guhs.verhalen." + e.getKey() + ".waar." + v),
                        e.getKey() + ": the variant " + v);
            }
            // The line's variant keys must equal SpStappen.VARIANTEN for that line, and each line
            // also needs a name and a done text.
            helper.assertTrue(l.extraSleutels().equals(SpStappen.VARIANTEN.get(e.getKey()))
                            && NlTekst.has("gui.guhs.verhalen." + e.getKey() + ".naam")
                            && NlTekst.has("gui.guhs.verhalen." + e.getKey() + ".nu.klaar"),
                    e.getKey() + ": name, done, variants");
        }
        for (String k : List.of("poort.balk", "poort.1", "poort.2", "poort.3",
                "standin.stap", "standin.klaar", "standin.lijn_klaar")) {
            helper.assertTrue(NlTekst.has("gui.guhs.einde2_sp_verhaal." + k),
                    "the text gui.guhs.einde2_sp_verhaal." + k);
        }
        // De kop en de naam van het grote verhaal.
        helper.assertTrue(NlTekst.has("gui.guhs.verhalen.kop.sponsguh")
                        && NlTekst.has("gui.guhs.guhpad.verhaal.sponsguh"),
                "the heading and the big story's name");
        // Reached only when every line, step, variant and fixed text passed.
        helper.succeed();
    }
}
