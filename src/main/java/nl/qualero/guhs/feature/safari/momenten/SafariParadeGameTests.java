package nl.qualero.guhs.feature.safari.momenten;

import com.google.gson.JsonParser;

import java.util.List;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.safari.rit.Pad;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * Testen voor de parade: de mars de bochten door, elk op zijn afstand;
 * de opstelling met de tamboer vooraan en de dansers achteraan; en de
 * dorpsroute die met beide schrijfvormen te lezen is.
 */
public class SafariParadeGameTests {

    private static final String BATCH = "safari";

    /** Tamboer en vlag vooraan, dan een rij pinguïns, dansers achteraan. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void paradeOpstelling(GameTestHelper helper) {
        List<Parade.Rol> o = Parade.opstelling();
        // Index 0 is the tamboer and index 1 the flag.
        helper.assertTrue(o.get(0) == Parade.Rol.TAMBOER && o.get(1) == Parade.Rol.VLAG, "tamboer and flag in front");
        helper.assertTrue(o.get(o.size() - 1) == Parade.Rol.DANSER, "dancers at the back");
        long pinguins = o.stream().filter(r -> r == Parade.Rol.PINGUIN).count();
        helper.assertTrue(pinguins >= 5, "a row of penguins");
        // De pinguïns beginnen direct na de vlag en staan vóór de dansers.
        int laatstePinguin = o.lastIndexOf(Parade.Rol.PINGUIN);
        int eersteDanser = o.indexOf(Parade.Rol.DANSER);
        // The first penguin must come right after the flag (index 2) and the last one before the
        // first dancer.
        helper.assertTrue(o.indexOf(Parade.Rol.PINGUIN) == 2 && laatstePinguin < eersteDanser,
                "the penguins in one row");
        helper.succeed();
    }

    /** Op een recht pad twee blokken tussen buren; in de bochten nooit
     *  dichter dan 1.4 blok bij elkaar. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void paradeAfstand(GameTestHelper helper) {
        int n = Parade.opstelling().size();
        // Recht pad: steeds precies twee blokken tussen buren.
        Pad recht = new Pad(List.of(new Vec3(0, 64, 0), new Vec3(60, 64, 0)), false);
        // Starts once the whole line of n figures, 2 blocks apart, fits behind the head: with n 10
        // that is s 18.
        for (double s = (n - 1) * 2.0; s < 60; s += 3.7) {
            List<Vec3> p = Parade.posities(recht, s, n);
            for (int k = 1; k < n; k++) {
                double d = p.get(k).distanceTo(p.get(k - 1));
                // Tolerance only for floating-point rounding.
                helper.assertTrue(Math.abs(d - 2.0) < 1e-6, "straight: 2 blocks apart, got " + d + " at " + s);
            }
        }
        // Door de bochten: elk paar figuren blijft minstens 1.4 blok uit elkaar.
        Pad bocht = new Pad(List.of(new Vec3(0, 64, 0), new Vec3(20, 64, 0),
                new Vec3(20, 64, 20), new Vec3(0, 64, 20)), false);
        double min = Double.MAX_VALUE;
        // Fine steps of a quarter block through the bends. Every pair is checked, not just
        // neighbours, because in a bend figures further apart in line can come close.
        for (double s = (n - 1) * 2.0; s <= bocht.lengte(); s += 0.25) {
            List<Vec3> p = Parade.posities(bocht, s, n);
            for (int a = 0; a < n; a++) for (int b = a + 1; b < n; b++)
                min = Math.min(min, p.get(a).distanceTo(p.get(b)));
        }
        helper.assertTrue(min >= 1.4, "round the bends nobody clips: closest " + min);
        helper.succeed();
    }

    /** De dorpsroute heeft minstens twee punten, en een punt leest als lijst
     *  of als object. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void paradeDorpRoute(GameTestHelper helper) {
        List<Vec3> dorp = ParadeRoute.dorp();
        helper.assertTrue(dorp.size() >= 2, "a village walk (parade.json or beleving.json), got " + dorp.size());
        // Beide schrijfvormen.
        Vec3 p = ParadeRoute.punt(JsonParser.parseString("[3, 70, -4]"));
        Vec3 q = ParadeRoute.punt(JsonParser.parseString("{\"x\": 3, \"y\": 70, \"z\": -4}"));
        // x and z are moved to the block centre and y stays as it is: -4 becomes -3.5.
        helper.assertTrue(p.equals(new Vec3(3.5, 70, -3.5)) && p.equals(q), "both point formats");
        helper.succeed();
    }
}
