package nl.qualero.guhs.feature.einde2.spd1recept;

import java.util.List;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.einde2.spverhaal.SpStappen;
import nl.qualero.guhs.feature.einde2.verhaal.StapHint;
import nl.qualero.guhs.feature.verhaal.Cutscene;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * Gametests voor sponsguh-deel 1.
 *
 * <ul>
 *   <li>de drum: raken op de beat, missen en winnen.</li>
 *   <li>het sluipen: rustpunten, de meter, lasers en camera's.</li>
 *   <li>het script: elke stap met een hint, elke marker in Bikinibodem.</li>
 *   <li>de scenes: in deel 1, met de juiste duur.</li>
 * </ul>
 */
public class E2SpD1ReceptGameTests {

    private static final String BATCH = "einde2_sp_d1_recept";

    @GuhTest(template = "empty", batch = BATCH)
    public static void spD1ReceptTrommel(GameTestHelper helper) {
        // Vlak bij de beat klikken raakt alle zestien
        Trommel.Ronde alle = new Trommel.Ronde();
        for (int i = 0; i < 16; i++) {
            int puls = Trommel.noot(i);
            // Offsets cycle -1, 0, +1, so each bubble is clicked a tick early, on time or late;
            // klik gives the index of the bubble hit.
            int irrytime = puls + (i % 3) - 1;
            helper.assertTrue(alle.klik(irrytime) == i, "bubble " + i + " hit near its beat");
        }
        helper.assertTrue(alle.hits == 16 && alle.gewonnen(), "sixteen hits win");
        // Still running on the last note, over by 17 ticks after it.
        helper.assertTrue(!alle.voorbij(Trommel.noot(15))
                && alle.voorbij(Trommel.noot(15) + 16 + 1),
                "the round ends a little after its last bubble");

        // Net naast het venster klikken is geen raak
        Trommel.Ronde r = new Trommel.Ronde();
        // The window reaches 5 ticks from the beat; one tick later misses and klik gives -1.
        int te_laat = 5 + 1;
        helper.assertTrue(r.klik(Trommel.noot(0) + te_laat) == -1 && r.hits == 0,
                "a click just past the window is no hit");
        helper.assertTrue(r.klik(Trommel.noot(1) - 5) == 1
                && r.klik(Trommel.noot(1)) != 1
                && r.hits == 1,
                "the edge of the window hits; a second click on the same bubble counts nothing");
        // Ver te vroeg spendeert die noot: wild in het rond slaan is geen winnen
        int ver_vroeg = 11;
        helper.assertTrue(r.klik(Trommel.noot(2) - ver_vroeg) == -2
                && r.klik(Trommel.noot(2)) != 2
                && r.hits == 1,
                "a click far too early spends that bubble: drumming wildly does not win");
        // -40 lies before the first note at 43, inside the count-in.
        helper.assertTrue(new Trommel.Ronde().klik(-40) == -1,
                "a click during the count-in is nothing at all");

        // Negen van de zestien raken is geen winst
        Trommel.Ronde negen = new Trommel.Ronde();
        for (int i = 0; i < 9; i++) {
            negen.klik(Trommel.noot(i));
        }
        // Running past the end marks all 16 bubbles as having come by, hit or not.
        negen.voorbij(Trommel.noot(15) + 16 + 1);
        helper.assertTrue(negen.hits == 9 && !negen.gewonnen()
                && negen.geweest() == 16, "nine hits do not win; every bubble came by");

        // Een nieuwe ronde begint leeg
        helper.assertTrue(new Trommel.Ronde().hits == 0, "a new round is empty; ten of sixteen is forgiving");

        // Het patroon staat op de beats van deuntje.trommel (112 BPM)
        helper.assertTrue(Trommel.BPM == 112
                        && Trommel.noot(0) == Math.round(42.857142857142854)
                        && Trommel.PATROON.length == 16,
                "the notes sit on the beats of deuntje.trommel");
        // Twee opeenvolgende noten liggen ver genoeg uit elkaar
        for (int i = 1; i < 16; i++) {
            // With a window of 5 either side, each bubble spans 11 ticks, so a gap of 10 leaves at
            // most one shared tick.
            helper.assertTrue(Trommel.noot(i) - Trommel.noot(i - 1) >= 10,
                    "two bubbles never overlap more than one tick (" + i + ")");
        }
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void spD1ReceptSluipen(GameTestHelper helper) {
        // De rustpunten gaan alleen vooruit
        Sluipen.Voortgang v = new Sluipen.Voortgang();
        // bereikt accepts only a higher rest point; repeating one or going back gives false.
        helper.assertTrue(v.bereikt(1) && !v.bereikt(1) && !v.bereikt(0)
                && v.rust == 1 && v.bereikt(2) && v.rust == 2, "rest points only forward");

        // De meter loopt op in zicht en terug buiten zicht; vol is gezien
        Sluipen.Voortgang m = new Sluipen.Voortgang();
        long t = 1000;
        for (int i = 0; i < 9; i++) {
            helper.assertTrue(!m.tik(t++, true, false), "still unseen after " + (i + 1) + " ticks in sight");
        }
        // One tick out of sight lowers the meter from 9 to 8, so two more ticks in sight are
        // needed to fill it at 10.
        helper.assertTrue(!m.tik(t++, false, false) && m.meter == 8,
                "out of sight the meter runs down");
        helper.assertTrue(!m.tik(t++, true, false) && m.tik(t++, true, false) && m.gezien == 1,
                "a full meter: seen");

        // Na het terugzetten ziet even niets je
        long gezienOp = t - 1;
        // Ticks gezienOp + 1 to + 59 are a grace period in which even a laser that is on does not
        // count.
        helper.assertTrue(!m.tik(gezienOp + 1, true, true)
                && !m.tik(gezienOp + 60 - 1, true, true),
                "after being sent back nothing sees you for a while");
        // From gezienOp + 60 a laser that is on is enough, without any meter.
        helper.assertTrue(m.tik(gezienOp + 60, false, true) && m.gezien == 2,
                "a laser that is on: seen at once");

        // Elke laser staat lang genoeg uit
        for (int nr = 0; nr < Sluipen.LASERS.size(); nr++) {
            int uit = 0;
            int langste = 0;
            // 200 ticks per laser; the longest unbroken run with the laser off must reach 50.
            for (long k = 0; k < 200; k++) {
                uit = Sluipen.laserAan(nr, k) ? 0 : uit + 1;
                langste = Math.max(langste, uit);
            }
            helper.assertTrue(langste >= 50, "laser " + (nr + 1) + " is off long enough");
        }

        // Een camera kijkt lang genoeg weg van zijn gang, heeft vlak onder zich een
        // dode hoek, en ziet op 4.5 blokken een loper maar geen sluiper
        Vec3 cam = Vec3.ZERO;
        for (int nr = 0; nr < Sluipen.CAMS.size(); nr++) {
            float basis = Sluipen.CAMS.get(nr).basis();
            // gang is a point 4.5 blocks out along the camera's base yaw, standing in for its
            // corridor.
            Vec3 gang = cam.add(Vec3.directionFromRotation(0, basis).scale(4.5));
            int vrij = 0;
            int langste = 0;
            // Two full periods, so a look-away that wraps past the end of a period is still
            // counted whole.
            for (long k = 0; k < Sluipen.CAMS.get(nr).periode() * 2L; k++) {
                vrij = Sluipen.cameraZiet(cam, Sluipen.cameraYaw(nr, k), gang, false) ? 0 : vrij + 1;
                langste = Math.max(langste, vrij);
            }
            // 40 ticks is two seconds at 20 ticks per second.
            helper.assertTrue(langste >= 40,
                    "camera " + (nr + 1) + " looks away from its corridor for two seconds or more (" + langste + ")");
            helper.assertTrue(!Sluipen.cameraZiet(cam, basis,
                    cam.add(Vec3.directionFromRotation(0, basis).scale(1.3)), false),
                    "right under camera " + (nr + 1) + " is its blind spot");
            Vec3 midden = cam.add(Vec3.directionFromRotation(0, basis).scale(4.5));
            // The last argument marks crouching: straight ahead at 4.5 blocks only a walker is
            // seen.
            helper.assertTrue(Sluipen.cameraZiet(cam, basis, midden, false)
                    && !Sluipen.cameraZiet(cam, basis, midden, true),
                    "camera " + (nr + 1) + " sees a walker at 4.5 blocks, not a crouching one");
        }

        // Elke stap is van deze lijn en heeft een hint
        for (int s : E2SpD1Recept.STAPPEN) {
            helper.assertTrue(SpStappen.isEcht("sponsguh_recept", s)
                    && StapHint.hint("sponsguh_recept", s) != null, "step " + s + " is ours and has a hint");
        }

        // Elke marker bestaat in Bikinibodem
        for (String id : List.of("d1r_kk_deur", "d1r_rust_2", "d1r_rust_3", "d1r_trommel_speler",
                "d1r_publiek_1", "d1r_kantoor_camera", "d1r_kantoor_2_camera", "d1r_lab_camera",
                "d1r_straat_camera", "d1r_vetemmer_deur_camera", "d1r_recept_camera",
                "d1r_zege_wijd_camera", "d1r_zege_sponsguh_camera", "d1r_zege_trommel_camera",
                "d1r_zege_octo_camera", "d1r_zege_octoliam_camera", "d1r_zege_publiek_camera",
                "sluip_start", "receptkluis", "kantoor", "lab", "vetemmer", "bellenkom")) {
            helper.assertTrue(Plekken.plek("bikinibodem", id) != null,
                    "Bikinibodem has the marker " + id);
        }

        // De cutscenes staan als verhaalscenes van deel 1, met genoeg duur
        for (D1rScenes.Scene s : D1rScenes.ALLE.values()) {
            Cutscene c = Cutscene.van(s.id());
            // The registered cutscene must be the very same object as the scene's own, and belong
            // to sponsguh_recept.
            helper.assertTrue(c == s.cutscene() && "sponsguh_recept".equals(c.lijn()),
                    s.id() + " is registered for part 1");
        }
        // 900 ticks is 45 seconds.
        helper.assertTrue(D1rScenes.ALLE.size() == 6
                && D1rScenes.PLAN_Z.cutscene().duur() >= 900
                && D1rScenes.ZOETE_ZEGE.cutscene().duur() >= 900,
                "six story scenes; the two big ones are long enough");
        helper.succeed();
    }

}
