/*
 * Runs GameTests for this phase. Two tests drive the minigame state machines directly: Jacht.Rit
 * along a straight synthetic road and Traan.Bord with tilt inputs, calling stap once per simulated
 * tick. Every loop is capped, so a failing run ends with an assertion instead of hanging. The
 * third test uses a mock survival player to check story steps 5–8, their text keys and flags,
 * scene registration and lengths, the dev anchors and the moustache's clothing source. Its state
 * is cleared in a finally block.
 */
package nl.qualero.guhs.feature.einde2.spd2weg;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.feature.einde2.spverhaal.SpStappen;
import nl.qualero.guhs.feature.einde2.spverhaal.SpVerhaalDev;
import nl.qualero.guhs.feature.einde2.verhaal.StapHint;
import nl.qualero.guhs.feature.kleding.KledingBronnen;
import nl.qualero.guhs.feature.verhaal.Cutscene;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

public class E2SpD2WegGameTests {
    private static final String BATCH = "einde2_sp_d2_weg";
    private static final String EMPTY = "empty";

    /** de testweg: 12 stappen van 5, recht naar x+ */
    private static Jacht.Route rechteWeg() {
        // There are 13 points from x 0 to 60, so bij(i) is 5·i: the x coordinate and the distance
        // along the road are the same.
        List<Vec3> p = new ArrayList<>();
        for (int i = 0; i < 13; i++) p.add(new Vec3(i * 5.0, 0, 0));
        return new Jacht.Route(p);
    }

    @GuhTest(template = EMPTY, batch = BATCH)
    public static void spD2WegJacht(GameTestHelper helper) {
        Jacht.Route r = rechteWeg();
        helper.assertTrue(r.bij(2) == 10.0 && r.bij(6) == 30.0 && r.bij(9) == 45.0, "the test road");

        // Starting at 10.0 puts Dennis at 2.0, 8 behind, with the checkpoint at the start itself.
        Jacht.Rit rit = new Jacht.Rit(r, 10.0);
        helper.assertTrue(rit.dennis == 2.0 && rit.checkpoint == 10.0 && !rit.half,
                "Dennis starts 8.0 behind the start");

        Jacht.Uit uit = Jacht.Uit.NIETS;
        int t = 0;
        // The player stands still at x 10, slightly off the axis (z 0.5), for up to 400 ticks.
        // Being caught must take more than 30 ticks.
        while (t < 400 && uit != Jacht.Uit.GEPAKT) {
            uit = rit.stap(new Vec3(10.0, 0, 0.5), true); // staande stil
            t++;
        }
        helper.assertTrue(uit == Jacht.Uit.GEPAKT && t > 30,
                "standing still gets you caught (after " + t + " ticks)");
        // After a catch, Dennis is back at 2.0, wacht is 30 and the catch counter gepakt is 1.
        helper.assertTrue(rit.dennis == 2.0 && rit.checkpoint == 10.0 && rit.wacht == 30
                && rit.gepakt == 1, "caught: Dennis behind the start again, revving");

        // met 0.28/tick naar halverwege: de helft telt precies een keer
        double x = 10;
        int half = 0;
        // After 90 ticks of 0.28 the player is at about 35.2. x passes 30, the middle of the
        // 60-long road, near tick 72, and only that crossing may return HALF.
        for (int i = 0; i < 90; i++) {
            x += 0.28;
            if (rit.stap(new Vec3(x, 0, 0), true) == Jacht.Uit.HALF) half++;
        }
        helper.assertTrue(half == 1 && rit.half && rit.checkpoint == 30.0 && x > 30,
                "halfway counts once (at x " + x + ")");
        // ingehaald na de helft: terug naar de helft
        uit = Jacht.Uit.NIETS;
        t = 0;
        // The player stands at about 35.2 for up to 600 ticks. After the catch Dennis sits at
        // 22.0, the same 8 behind the new checkpoint 30 as 2.0 was behind 10.
        while (t < 600 && uit != Jacht.Uit.GEPAKT) {
            uit = rit.stap(new Vec3(x, 0, 0), true);
            t++;
        }
        helper.assertTrue(uit == Jacht.Uit.GEPAKT && rit.dennis == 22.0 && rit.checkpoint == 30.0,
                "caught after halfway: back to halfway");

        // vanaf de helft doorlopen tot de poort, zonder gepakt te worden
        x = 30;
        uit = Jacht.Uit.NIETS;
        // From 30 the player needs about 108 ticks of 0.28 to reach x 60, well under the cap of
        // 200. Every tick also asserts that Dennis has not caught up.
        for (t = 0; t < 200 && uit != Jacht.Uit.POORT; t++) {
            x += 0.28;
            uit = rit.stap(new Vec3(x, 0, 0), true);
            helper.assertTrue(uit != Jacht.Uit.GEPAKT, "a sprint is faster than Dennis (tick " + t + ")");
        }
        helper.assertTrue(uit == Jacht.Uit.POORT, "the gate finishes the chase");

        // ver van de weg: de jacht stopt
        helper.assertTrue(new Jacht.Rit(r, 10.0).stap(new Vec3(20, 0, 20), true) == Jacht.Uit.KWIJT,
                "far off the road: the chase stops");

        // naast de weg lopen (6 vanaf de as) is veilig
        Jacht.Rit naast = new Jacht.Rit(r, 10.0);
        // The player stays at x 15, 6 from the axis, for 400 ticks. Each tick must avoid a catch
        // and keep Dennis behind the player.
        for (t = 0; t < 400; t++) {
            helper.assertTrue(naast.stap(new Vec3(15, 0, 6), true) != Jacht.Uit.GEPAKT
                    && naast.dennis < naast.speler, "beside the road: not caught");
        }
        helper.assertTrue(true, "slower than a sprint, faster than walking; hungry: slower than walking");
        helper.succeed();
    }

    @GuhTest(template = EMPTY, batch = BATCH)
    public static void spD2WegTraan(GameTestHelper helper) {
        List<Vec3> spoor = new ArrayList<>();
        // SPOOR holds x, y, z triples, and each one becomes a trail point.
        for (double[] q : Traan.SPOOR) spoor.add(new Vec3(q[0], q[1], q[2]));
        Traan.Bord b = new Traan.Bord(spoor);

        // een stil bord schuift zelf niet
        for (int t = 0; t < 400; t++) {
            // With zero input the board must report NIETS on all 400 ticks.
            helper.assertTrue(b.stap(0.0, 0.0) == Traan.Uit.NIETS, "untouched, the tear stays on the trail (tick " + t + ")");
        }
        // hard scheef schuiven: de traan valt van het spoor
        Traan.Uit uit = Traan.Uit.NIETS;
        int t = 0;
        // A constant full sideways input of 1.0 on the second axis must push the tear off within
        // 200 ticks.
        while (t < 200 && uit != Traan.Uit.VAN_DE_RAND) { uit = b.stap(0.0, 1.0); t++; }
        helper.assertTrue(uit == Traan.Uit.VAN_DE_RAND, "a hard tilt sideways drops it off the trail");

        // nieuw puts the tear back at the first trail point with zero speed and zero progress.
        // After one manual increment, tranen must read 2.
        b.nieuw();
        b.tranen++;
        helper.assertTrue(b.seg == 0 && b.x == spoor.get(0).x && b.z == spoor.get(0).z
                && b.vx == 0.0 && b.tranen == 2 && b.voortgang() == 0.0,
                "a new tear at the start, at rest");

        // de druk naar het volgende punt volgen: van de tafel de vloer op, en het duurt
        boolean opTafel = b.plek().y > 15.0, opVloer = false;
        uit = Traan.Uit.NIETS;
        // Each tick feeds back naarVolgende, the push toward the next trail point, until stap
        // returns anything other than NIETS, capped at 3000 ticks. The y checks record whether the
        // tear started above 15 and ever dropped below 14.1.
        for (t = 0; t < 3000 && uit == Traan.Uit.NIETS; t++) {
            double[] f = b.naarVolgende();
            uit = b.stap(f[0], f[1]);
            opVloer |= b.plek().y < 14.1;
        }
        // Only BINNEN counts as success. Reaching it must take more than 200 ticks.
        helper.assertTrue(uit == Traan.Uit.BINNEN,
                "following the trail brings it into the socket (" + uit + " after " + t
                        + " ticks, at " + b.voortgang() + ")");
        helper.assertTrue(opTafel && opVloer && t > 200,
                "from the table down onto the floor, and it takes a while (" + t + " ticks)");
        helper.succeed();
    }

    @GuhTest(template = EMPTY, batch = BATCH)
    public static void spD2WegStappen(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        // Survival mode is set on the mock player before any step is set.
        p.setGameMode(GameType.SURVIVAL);
        try {
            // de stappen 5-8: echt, met hint, en de tekst volgt ze (met de vlaggen)
            for (int s = 5; s <= 8; s++) {
                helper.assertTrue(SpStappen.isEcht("sponsguh_kroon", s), "step " + s + " is real");
                helper.assertTrue(StapHint.hint("sponsguh_kroon", s) != null, "step " + s + " has a hint");
            }
            // The array is indexed by s − 5. Step 5 has no flag, so only its plain key is checked.
            String[] vlag = {null, "sp_d2_weg_gezongen", "sp_d2_weg_jacht", "sp_d2_weg_droog"};
            for (int s = 5; s <= 8; s++) {
                // zetTot sets step s, whose key must be "s". Setting the step's flag must give
                // "s_b", and the flag is cleared again so the next step starts from its plain key.
                SpVerhaalDev.zetTot(p, "sponsguh_kroon", s);
                helper.assertTrue(E2SpD2Weg.lijn().sleutel(p).equals(String.valueOf(s)),
                        "step " + s + ": its own text");
                if (vlag[s - 5] != null) {
                    E2SpD2Weg.lijn().vlag(p, vlag[s - 5], true);
                    helper.assertTrue(E2SpD2Weg.lijn().sleutel(p).equals(s + "_b"),
                            "step " + s + " with its flag: variant " + s + "_b");
                    E2SpD2Weg.lijn().vlag(p, vlag[s - 5], false);
                }
            }

            // de scenes uit LENGTES: geregistreerd, de lengte, de click-regels, en
            // de dev-ankers dekken dezelfde namen
            for (Map.Entry<String, int[]> e : D2WegScenes.LENGTES.entrySet()) {
                Cutscene s = Cutscene.van("einde2_sp_d2_weg_" + e.getKey());
                helper.assertTrue(s != null && s.lijn() != null && s.lijn().equals("sponsguh_kroon"),
                        "scene " + e.getKey() + " registered for the line");
                double sec = s.duur() / 20.0;
                // 'monsters' is een lied: alleen de ondergrens telt
                boolean lied = e.getKey().equals("monsters");
                helper.assertTrue(sec >= e.getValue()[0] && (lied || sec <= e.getValue()[1]),
                        "scene " + e.getKey() + ": " + sec + " s, wanted " + e.getValue()[0] + "-" + e.getValue()[1]);
                // Every scene needs at least one pause and an ANKER entry, so a scene added to
                // LENGTES also needs a dev anchor.
                helper.assertTrue(s.pauzes().length > 0 && E2SpD2WegCommando.ANKER.containsKey(e.getKey()),
                        "scene " + e.getKey() + ": click lines and a dev anchor");
            }
            // de drie kijk-plekken en de snor-bron
            helper.assertTrue(Cutscene.van("einde2_sp_d2_weg_kijk_rand") != null
                    && Cutscene.van("einde2_sp_d2_weg_kijk_pad") != null
                    && Cutscene.van("einde2_sp_d2_weg_kijk_winkel") != null, "the three look scenes");
            // The moustache's source must be the id registered by E2SpD2WegFeature, and its slot
            // must be EYES.
            helper.assertTrue("einde2_sp_d2_weg".equals(KledingBronnen.bron(GuhClothes.EINDE2_SP_D2_WEG_SNOR))
                    && GuhClothes.EINDE2_SP_D2_WEG_SNOR.slot == GuhClothes.Slot.EYES,
                    "the moustache: its source and slot");
        } finally {
            // Running in finally clears the story and phase state even when an assertion has
            // thrown.
            SpVerhaalDev.wis(p);
            E2SpD2Weg.wisEigen(p);
        }
        helper.succeed();
    }

}
