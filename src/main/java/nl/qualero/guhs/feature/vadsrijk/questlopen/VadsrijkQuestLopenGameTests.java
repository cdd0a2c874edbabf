package nl.qualero.guhs.feature.vadsrijk.questlopen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.npc.Quests;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.ZoneBoeken;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * QuestLoper-tests: de stappenlijst, het levelpad, springen naar een stap en het
 * aflopen van alle stappen.
 */
public class VadsrijkQuestLopenGameTests {

    /** De stappenlijst: compleet, in volgorde, geen toggles = géén toggle-stappen. */
    @GuhTest(template = "empty", batch = "vadsrijk_questlopen")
    public static void stappenVolledigEnOpVolgorde(GameTestHelper helper) {
        List<QlStap> l = QlStappen.lijst("knuffelridder", false, false);
        helper.assertTrue(l.get(0).soort() == QlStap.Soort.OPENING, "starts with the opening");
        Map<String, Integer> eerste = new HashMap<>();
        int zone = 1;
        for (QlStap s : l) {
            // A step's nr must equal its list position, because indexVan and springDirect treat nr
            // as an index into this list.
            helper.assertTrue(s.nr() == l.indexOf(s), "nr = index at " + s);
            // Zones may repeat but never go back, starting from zone 1.
            helper.assertTrue(s.zone() >= zone, "zone goes back at " + s);
            zone = s.zone();
            helper.assertFalse(s.extra(), "no extras with both toggles off: " + s);
            eerste.putIfAbsent(s.quest() + "#" + s.soort(), s.nr());
        }
        // Elke hoofdquest: (ophalen +) doelen + inleveren, aaneensluitend, inleveren
        // achteraan, en de genoemde vorige hoofdquests ervoor.
        List<Integer> zones = new ArrayList<>();
        for (Quest q : Quests.alle().values()) {
            if (!q.hoofd()) continue;
            int z = ZoneBoeken.zoneVan(q.id());
            if (!zones.contains(z)) zones.add(z);
            // Opening steps are left out so they never count toward a quest's own steps.
            List<QlStap> van = l.stream().filter(s -> s.quest().equals(q.id()) && s.soort() != QlStap.Soort.OPENING).toList();
            // Pickup step unless the quest is auto, one step per goal, then the hand-in. For
            // example, a non-auto quest with 3 goals gives 1 + 3 + 1 = 5 steps.
            int verwacht = (q.auto() ? 0 : 1) + q.doelen().size() + 1;
            helper.assertTrue(van.size() == verwacht,
                    q.id() + ": " + van.size() + " steps, expected " + verwacht);
            // Each step's nr must be exactly one more than the previous, so no other quest's step
            // sits in between.
            for (int i = 1; i < van.size(); i++) {
                helper.assertTrue(van.get(i).nr() == van.get(i - 1).nr() + 1, q.id() + ": steps not consecutive");
            }
            helper.assertTrue(van.get(van.size() - 1).soort() == QlStap.Soort.LEVER, q.id() + ": ends with the hand-in");
            for (String na : q.na()) {
                Quest n = Quests.van(na);
                // Unknown or non-main prerequisites are skipped; only main quests have to be
                // handed in earlier.
                if (n != null && n.hoofd()) {
                    helper.assertTrue(l.stream().anyMatch(s -> s.quest().equals(na) && s.soort() == QlStap.Soort.LEVER && s.nr() < van.get(0).nr()),
                            q.id() + ": " + na + " must come first");
                }
                // The first step's min level is the quest level capped at 100, so lv 130 gives
                // 100.
                helper.assertTrue(van.get(0).minLv() == Math.min(100, q.lv()), q.id() + ": min level");
            }
        }
        // Alle zeven zones, in volgorde.
        helper.assertTrue(zones.equals(List.of(1, 2, 3, 4, 5, 6, 7)), "zones 1-7 all present in order: " + zones);
        // Met beide toggles aan komen er stappen bij.
        List<QlStap> extra = QlStappen.lijst("knuffelridder", true, true);
        // Both toggles on gives a strictly longer list than both off.
        helper.assertTrue(extra.size() > l.size(), "toggles add steps");
        // Spec-stappen ná hq09, en alleen die van je eigen klasse.
        int spec = indexVan(extra, "spec17_knuffelridder"), hq09 = indexVan(extra, "hq09_druipgrotten");
        // hq09 >= 0 keeps a missing hq09, which indexVan returns as -1, from passing the order
        // check.
        helper.assertTrue(spec > hq09 && hq09 >= 0, "spec17 after hq09 (" + spec + " > " + hq09 + ")");
        // Another class's spec quest must be absent, so indexVan returns -1.
        helper.assertTrue(indexVan(extra, "spec17_pluisjager") < 0, "only your own class's advancements");
        // Rijdier-quests ná hq06 en vóór de pluimstal-quest.
        int schaap = indexVan(extra, "rijdier_hoedhupper");
        helper.assertTrue(schaap > indexVan(extra, "hq06_zwamzoet") && schaap < indexVan(extra, "z3_hq03_pluimstal"),
                "mount quests after hq06, no longer after the first mount: " + schaap);
        helper.succeed();
    }

    /**
     * Returns the nr of the quest's first step, or -1 if it has none; this is only its position
     * because nr equals the index.
     */
    private static int indexVan(List<QlStap> l, String quest) {
        for (QlStap s : l) if (s.quest().equals(quest)) return s.nr();
        return -1;
    }

    /** Level zetten: alleen omhoog, generiek en per klasse, en het minimumlevel van de laatste stap. */
    @GuhTest(template = "empty", batch = "vadsrijk_questlopen")
    public static void levelZetten(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);

        // Het generieke level gaat mee omhoog.
        Spelers.zetLevel(p, 1);
        // A null class sets the generic level, and the class level rises with it.
        QlDoe.zetLevel(p, null, 35);
        helper.assertTrue(Spelers.level(p) >= 35, "generic level >= 35: " + Spelers.level(p));
        // ... en het klasse-level ook.
        helper.assertTrue(Spelers.klasseLevel(p) >= 35, "class level >= 35: " + Spelers.klasseLevel(p));

        // Een lager level zetten verlaagt niets.
        QlDoe.zetLevel(p, null, 20);
        // Setting a lower level never lowers it, so the level is still at least 35.
        helper.assertTrue(Spelers.level(p) >= 35, "never down: " + Spelers.level(p));

        // Met een klasse erbij geldt het level voor die klasse.
        QlDoe.zetLevel(p, "pluisjager", 40);
        helper.assertTrue(Spelers.level(p, "pluisjager") >= 40, "the quest's class: " + Spelers.level(p, "pluisjager"));

        // De laatste stap: minLv is het quest-level (hooguit 100), verwacht niet lager.
        List<QlStap> l = QlStappen.lijst(Spelers.data(p).klasse, false, false);
        QlStap laatste = l.get(l.size() - 1);
        Quest q = laatste.q();
        helper.assertTrue(q != null && laatste.minLv() == Math.min(100, q.lv()), "last step min level");
        helper.assertTrue(laatste.verwachtLv() >= laatste.minLv(), "expected >= min");

        // Puts the player back at level 1 when the test ends.
        Spelers.zetLevel(p, 1);
        helper.succeed();
    }

    /** Springen naar een stap voltooit wat ervoor ligt en zet wat erna komt weer open. */
    @GuhTest(template = "empty", batch = "vadsrijk_questlopen", timeoutTicks = 600)
    public static void springNaarMetVlaggen(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        // Start from an empty quest log at level 1 so only the jump decides what is done.
        Questlog.wisAlles(p);
        Spelers.zetLevel(p, 1);
        List<QlStap> l = QlStappen.lijst(Spelers.data(p).klasse, false, false);
        int zone2 = l.stream().filter(s -> s.zone() == 2).findFirst().orElseThrow().nr();
        // The toggles are false here, as in the list above, so zone2 points at the same step.
        QuestLoper.springDirect(p, false, false, zone2);
        // Alle hoofdquests van zone 1 zijn ingeleverd.
        for (Quest q : Quests.alle().values()) {
            if (q.hoofd() && ZoneBoeken.zoneVan(q.id()) == 1) {
                helper.assertTrue(Questlog.klaar(p, q.id()), q.id() + " handed in");
            }
        }
        // De huidige stap is de eerste van zone 2, met de zone-1-vlag en genoeg level.
        QlStap nu = QlStappen.huidig(p, l);
        helper.assertTrue(nu != null && nu.nr() == zone2, "now at the first zone-2 step: " + nu);
        helper.assertTrue(Questlog.vlag(p, "zone1_klaar"), "zone1_klaar set by the real end of zone 1");
        helper.assertTrue(Spelers.level(p) >= nu.minLv(), "level for the next step");

        // Terugzetten naar hq06: hq05 blijft klaar, hq06 en later staan weer open.
        int hq06 = l.stream().filter(s -> s.quest().equals("hq06_zwamzoet")).findFirst().orElseThrow().nr();
        // Setting the position back reopens hq06 and everything after it, but keeps earlier
        // hand-ins.
        QlStappen.zetStand(p, l, hq06);
        helper.assertTrue(Questlog.klaar(p, "hq05_klodderreus"), "hq05 stays done");
        helper.assertTrue(Questlog.status(p, "hq06_zwamzoet") == 0 && Questlog.status(p, "hq12_schaduw") == 0,
                "hq06+ open again");
        QlStap terug = QlStappen.huidig(p, l);
        helper.assertTrue(terug != null && terug.nr() == hq06, "current = hq06's first step: " + terug);

        Questlog.wisAlles(p);
        Spelers.zetLevel(p, 1);
        helper.succeed();
    }

    /**
     * Loopt alle stappen af: geen stap mag vastlopen, en daarna is er geen huidige stap meer.
     */
    @GuhTest(template = "empty", batch = "vadsrijk_questlopen_alles", timeoutTicks = 6000)
    public static void alleStappenZone1tot6(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        Questlog.wisAlles(p);
        Spelers.zetLevel(p, 1);
        List<String> r = QuestLoper.loopAlles(p);
        int echt = 0, haak = 0, dwing = 0;
        List<String> fout = new ArrayList<>();
        for (String x : r) {
            QuestLoper.LOG.info("questlopen-alles: {}", x);
            // VAST is checked first, so a stuck step is never counted as echt, haak or dwing.
            if (x.startsWith("VAST")) fout.add(x);
            else if (x.endsWith(": echt")) echt++;
            else if (x.endsWith(": haak")) haak++;
            else if (x.endsWith(": dwing")) dwing++;
        }
        QuestLoper.LOG.info("questlopen-alles: {} steps, echt {}, haak {}, dwing {}, problemen {}",
                r.size(), echt, haak, dwing, fout.size());
        List<QlStap> l = QlStappen.lijst(Spelers.data(p).klasse, false, false);
        helper.assertTrue(fout.isEmpty(), "stappen die vastlopen: " + fout);
        // No current step means every step of the main line is done.
        helper.assertTrue(QlStappen.huidig(p, l) == null,
                "every step done, the main line is finished: " + QlStappen.huidig(p, l));
        Questlog.wisAlles(p);
        Spelers.zetLevel(p, 1);
        helper.succeed();
    }
}
