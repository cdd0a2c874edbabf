/*
 * Game test for the reading scene: outside the Boekenlegger town maak must return null, and inside
 * it a reader with listeners reads a story. Here begin runs before wait, and the whole check runs
 * inside the wait callback with einde in a finally.
 */
package nl.qualero.guhs.feature.vadsrijk.stadsleven;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.gametest.GuhTest;

/** Z9: de voorlees-scène in De Boekenlegger: een lezer, luisteraars
 *  en de klikregels. */
public class Z9LevenLezersGameTests {

    @GuhTest(template = "empty", batch = "z9_leven_lezers", timeoutTicks = 2000)
    public static void voorlezen(GameTestHelper h) {
        ServerLevel sl = h.getLevel();
        BlockPos o = StadslevenGameTests.bouwStad(h);
        StadslevenGameTests.forceer(h, o, true);
        StadslevenGameTests.begin(h, o);
        StadslevenGameTests.wacht(h, o, 0, () -> {
            try {
                Vec3 bij = Vec3.atBottomCenterOf(o.offset(4, 1, 24));
                // The default test town must give no scene.
                h.assertTrue(Lezers.Voorlees.maak(sl, Steden.testStad, bij, sl.getRandom(),
                        StadsLeven.Niveau.VOL) == null, "only in De Boekenlegger");

                // The id z9_boekenlegger is what lets maak succeed. testStad and Babbels.testHoort
                // are set before any scene is made.
                Steden.Stad legger = new Steden.Stad("z9_boekenlegger", 9, Set.of(), false);
                Steden.testStad = legger;
                Babbels.testHoort = true;
                Lezers.Voorlees v = null;
                for (int i = 0; i < 20 && v == null; i++) {
                    v = Lezers.Voorlees.maak(sl, legger, bij, sl.getRandom(), StadsLeven.Niveau.VOL);
                }
                // leden holds the reader plus each listener, so its size is listeners + 1, at
                // least 3.
                h.assertTrue(v != null && v.luister.size() >= 2
                        && v.leden.size() == v.luister.size() + 1, "a reader with listeners");
                // Registered under its own key in GROEPEN, like every other planned group.
                StadsLeven.GROEPEN.put(v.sleutel, v);

                // Binnen 440 ticks zijn alle vier de zinnen van het verhaal gelezen.
                int eerste = v.verhaal;
                // tick must return true on each of the 440 ticks. By then zin is 4, the story
                // index has not changed, and the reader carries a name.
                for (int t = 0; t < 440; t++) h.assertTrue(v.tick(sl), "goes on");
                h.assertTrue(v.zin == 4 && v.verhaal == eerste && v.lezer.getCustomName() != null,
                        "all four lines read: " + v.zin);
                // Daarna antwoordt een luisteraar en begint een volgend verhaal.
                for (int t = 0; t < 12; t++) v.tick(sl);
                h.assertTrue(v.zin == 0 && v.verhaal != eerste
                        && v.luister.stream().anyMatch(g -> g.getCustomName() != null),
                        "a listener answers, another story next");

                h.assertTrue("lezer".equals(v.klikRegel(v.lezer))
                        && "luister".equals(v.klikRegel(v.luister.get(0))), "click lines");
            } finally {
                StadslevenGameTests.einde(h, o);
            }
            h.succeed();
        });
    }
}
