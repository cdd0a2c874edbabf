/*
 * Game tests that drive the finale through its static methods on a mock survival player instead of
 * through commands. The first walks the bucket game from step 9 to step 11 and checks that each
 * guh and the Bellenkom count only once. The second jumps to step 11 and checks the four rewards,
 * that a repeat changes nothing, the Guhdex list, and the timing and speakers of every scene. Both
 * tests wipe the player's story state in finally, so progress cannot carry over between tests in
 * the shared batch.
 */
package nl.qualero.guhs.feature.einde2.spd2finale;

import java.util.Map;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.feature.einde2.sponsguh.Gerrit;
import nl.qualero.guhs.feature.einde2.sponsguh.Sponsguh;
import nl.qualero.guhs.feature.einde2.spverhaal.SpStappen;
import nl.qualero.guhs.feature.einde2.spverhaal.SpVerhaal;
import nl.qualero.guhs.feature.einde2.spverhaal.SpVerhaalDev;
import nl.qualero.guhs.feature.kleding.KledingUnlocks;
import nl.qualero.guhs.feature.titels.Titels;
import nl.qualero.guhs.feature.verhaal.Cutscene;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * De gametests van de finale van deel 2: het emmerspel, de eindbeloning en de scènes.
 */
public class E2SpD2FinaleGameTests {

    private static final String BATCH = "einde2_sp_d2_finale";
    private static final String EMPTY = "empty";

    /**
     * Each test gets a new mock player set to survival.
     */
    private static ServerPlayer speler(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(GameType.SURVIVAL);
        return p;
    }

    @GuhTest(template = EMPTY, batch = BATCH)
    public static void spD2FinaleEmmers(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        try {
            // Stappen 9 t/m 11 zijn echte stappen, geen invulling
            helper.assertTrue(SpStappen.isEcht("sponsguh_kroon", 9)
                            && SpStappen.isEcht("sponsguh_kroon", 10)
                            && SpStappen.isEcht("sponsguh_kroon", 11),
                    "steps 9-11 are this slice's (no stand-in)");

            // Voor stap 10 is er geen emmerspel
            SpVerhaalDev.zetTot(p, "sponsguh_kroon", 9);
            // At step 9 bevrijd refuses and the free count stays zero.
            helper.assertTrue(!D2fEmmers.bevrijd(p, 0) && D2fEmmers.vrij(p) == 0,
                    "no bucket game before step 10");

            // verder from step 9 moves the line to step 10, whose key is the string 10.
            SpVerhaal.KROON_LIJN.verder(p, 9);
            helper.assertTrue(SpVerhaal.stap(p, "sponsguh_kroon") == 10
                            && "10".equals(SpVerhaal.KROON_LIJN.sleutel(p)),
                    "step 10: sleutel 10");
            // Naar de Bellenkom lopen met nog emmers over doet niets
            helper.assertTrue(!D2fEmmers.inBellenkom(p),
                    "the Bellenkom does nothing while buckets are left");

            // Elke guh telt precies één keer
            for (int i = 0; i < 6; i++) {
                // bevrijd has side effects, so the && order matters. The first call frees the guh,
                // the repeat for the same index must fail, and the count rises by one, e.g. at i=2
                // vrij must be 3.
                helper.assertTrue(D2fEmmers.bevrijd(p, i)
                                && !D2fEmmers.bevrijd(p, i)
                                && D2fEmmers.vrij(p) == i + 1,
                        "guh " + i + " counts once");
                // After each of the first five the key stays 10. After the sixth it becomes 10_b,
                // checked below.
                if (i < 5) {
                    helper.assertTrue("10".equals(SpVerhaal.KROON_LIJN.sleutel(p))
                                    && !D2fEmmers.inBellenkom(p),
                            "still buckets after " + (i + 1));
                }
            }
            // Indices outside 0 to 5 are rejected at both ends.
            helper.assertTrue(!D2fEmmers.bevrijd(p, 6)
                            && !D2fEmmers.bevrijd(p, -1),
                    "no seventh guh");

            // Pas als alle zes vrij zijn telt de Bellenkom
            helper.assertTrue(D2fEmmers.alleVrij(p)
                            && "10_b".equals(SpVerhaal.KROON_LIJN.sleutel(p)),
                    "all six free: sleutel 10_b (walk to the Bellenkom)");
            // The first inBellenkom ends step 10 and moves to 11, and the second call must then
            // return false.
            helper.assertTrue(D2fEmmers.inBellenkom(p)
                            && !D2fEmmers.inBellenkom(p) // precies een keer
                            && SpVerhaal.stap(p, "sponsguh_kroon") == 11,
                    "the Bellenkom ends step 10 once");
            helper.succeed();
        } finally {
            // Runs even when an assertion throws, wiping story state and the entities.
            SpVerhaalDev.wis(p);
            D2fStoet.ruimOp(p);
        }
    }

    // Stap 11: de eindbeloning, alles tegelijk maar precies een keer
    @GuhTest(template = EMPTY, batch = BATCH)
    public static void spD2FinaleKlaar(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        try {
            // Met een sprong naar stap 11 tellen alle emmers als vrij
            SpVerhaalDev.zetTot(p, "sponsguh_kroon", 11);
            // A zetTot jump to step 11 makes alleVrij true without playing the bucket game.
            helper.assertTrue(D2fEmmers.alleVrij(p),
                    "a jump to step 11: the six count as free");

            // Van alle vier de beloningen nul, vóór het liedje
            Titels.Titel titel = Titels.van("guhfy_guhber");
            // The title lookup's null check is part of this assertion, so a missing title fails
            // the test here.
            helper.assertTrue(titel != null && !Titels.heeft(p, titel)
                            && !KledingUnlocks.heeft(p, GuhClothes.SPONSGUH_ANTENNES)
                            && !Sponsguh.heeft(p)
                            && !Gerrit.heeft(p),
                    "nothing before the song");

            // One call finishes the line, gives all four rewards and sets the flag
            // sp_d2_finale_beloond.
            E2SpD2Finale.klaar(p);
            helper.assertTrue(SpVerhaal.klaar(p)
                            && Titels.heeft(p, titel)
                            && KledingUnlocks.heeft(p, GuhClothes.SPONSGUH_ANTENNES)
                            && Sponsguh.heeft(p)
                            && Gerrit.heeft(p)
                            && SpVerhaal.KROON_LIJN.vlag(p, "sp_d2_finale_beloond"),
                    "the line done, every reward given");

            // Een herhaling verandert niets
            E2SpD2Finale.klaar(p);
            // A second klaar and a direct beloon must both leave the step at 12.
            E2SpD2Finale.beloon(p);
            helper.assertTrue(SpVerhaal.KROON_LIJN.stap(p) == 12,
                    "a second time changes nothing");

            // De Guhdex toont alle vier als binnen
            helper.assertTrue(E2SpD2Finale.beloningen(p).size() == 4
                            && E2SpD2Finale.beloningen(p).stream().allMatch(b -> b.binnen()),
                    "the Guhdex shows the four rewards as received");

            // Elke scène binnen haar lengte; bij guhfy_guhber telt het liedje niet mee.
            for (Map.Entry<String, int[]> e : D2fScenes.LENGTES.entrySet()) {
                // Ids use the same prefix as van in the command class.
                Cutscene c = Cutscene.van("einde2_sp_d2_finale_" + e.getKey());
                helper.assertTrue(c != null, "scene " + e.getKey() + " is registered");
                // LENGTES holds an inclusive [min, max] range in seconds. liedDuur is in ticks,
                // hence the /20.0, e.g. 1200 ticks takes 60 s off guhfy_guhber.
                double s = D2fScenes.seconden(c)
                        - (e.getKey().equals("guhfy_guhber") ? D2fScenes.liedDuur / 20.0 : 0);
                helper.assertTrue(s >= e.getValue()[0] && s <= e.getValue()[1],
                        "scene " + e.getKey() + " lasts " + s + " s (without a song)");
                // Elke regel begint ruim voor het einde, en elke spreker is een acteur
                // of een vaste stem.
                for (Cutscene.Zeg z : c.zinnen()) {
                    // Both t and duur are in ticks, and a line must start more than 10 ticks
                    // before its scene ends.
                    helper.assertTrue(z.t() + 10 < c.duur(),
                            "a line of " + e.getKey() + " starts before its end: " + z.key());
                    // An empty speaker and three fixed voices are allowed, and any other name must
                    // be an actor of that scene.
                    helper.assertTrue(z.spreker().isEmpty() || z.spreker().equals("verteller")
                                    || z.spreker().equals("karen")
                                    || z.spreker().equals("plankmika_stem")
                                    || c.acteur(z.spreker()) != null,
                            "a speaker is an actor: " + e.getKey() + "." + z.key());
                }
            }
            // The song must start after tick 0 and end strictly before the guhfy_guhber scene
            // ends.
            helper.assertTrue(D2fScenes.liedStart > 0
                            && D2fScenes.liedStart + D2fScenes.liedDuur
                            < D2fScenes.GUHFY_GUHBER.duur(),
                    "the song fits in its scene");
            helper.succeed();
        } finally {
            // Only the story state is wiped here; D2fStoet.ruimOp is not called as in the first
            // test.
            SpVerhaalDev.wis(p);
        }
    }
}
