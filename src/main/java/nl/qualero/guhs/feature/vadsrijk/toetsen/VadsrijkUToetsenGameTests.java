/*
 * Checks that ToetsenIndeling.kies fits a realistic key list into several screen sizes, keeps the
 * lines in reading order and keeps each header in the column of its first key. It also checks that
 * no panel comes back when nothing fits or the list is empty; echt supplies the list and binnen
 * the shared checks.
 */
package nl.qualero.guhs.feature.vadsrijk.toetsen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.gametest.framework.GameTestHelper;

import nl.qualero.guhs.gametest.GuhTest;

/** Test de indeling van het toetsenpaneel op verschillende schermmaten. */
public class VadsrijkUToetsenGameTests {

    private static final String BATCH = "vadsrijk_u_toetsen";

    /**
     * Een lijst regels zoals in het spel: vijf groepen, elk met een kop en een aantal toetsen.
     */
    private static List<ToetsenIndeling.Regel> echt() {
        List<ToetsenIndeling.Regel> r = new ArrayList<>();
        // Five groups give 5 headers of height 13 and 23 keys of height 11, 318 units of content
        // in total.
        int[] perGroep = {6, 8, 1, 1, 7};
        for (int g : perGroep) {
            r.add(new ToetsenIndeling.Regel(true, 50));
            // Widths run 104, 117, 130, 143, 106, 119, 132, 145, so the widest line is 145, above
            // the title width of 110.
            for (int i = 0; i < g; i++) r.add(new ToetsenIndeling.Regel(false, 104 + (i * 13) % 50));
        }
        return r;
    }

    private static void binnen(GameTestHelper helper, ToetsenIndeling.Uitkomst u, int maxB, int maxH, String wat) {
        helper.assertTrue(u != null, wat + ": a layout exists");
        // Compares the rounded-up screen size, the layout size times its scale.
        helper.assertTrue(u.schermBreedte() <= maxB && u.schermHoogte() <= maxH,
                wat + ": fits in " + maxB + "x" + maxH + " (got " + u.schermBreedte() + "x" + u.schermHoogte()
                        + " at " + u.schaal() + ")");
        // Regels gaan omlaag, daarna naar de volgende kolom.
        List<ToetsenIndeling.Plek> p = u.plekken();
        for (int i = 1; i < p.size(); i++) {
            ToetsenIndeling.Plek a = p.get(i - 1), b = p.get(i);
            // Requiring y to grow strictly within a column also rules out two lines on one spot.
            helper.assertTrue(b.kolom() > a.kolom() || (b.kolom() == a.kolom() && b.y() > a.y()),
                    wat + ": lines go down, then to the next column");
        }
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void indelingPastOpElkeSchaal(GameTestHelper helper) {
        List<ToetsenIndeling.Regel> r = echt();

        // At scale 1 a 145-wide column fits, and the content limit of 528 − 34 = 494 exceeds 318,
        // so one uncut column results.
        ToetsenIndeling.Uitkomst u2 = ToetsenIndeling.kies(r, 350, 528, 0.5F, 110);
        binnen(helper, u2, 350, 528, "scale 2");
        helper.assertTrue(u2.schaal() == 1F && u2.kolommen() == 1 && !u2.gesneden(), "scale 2: full size, one column");

        ToetsenIndeling.Uitkomst u3 = ToetsenIndeling.kies(r, 190, 348, 0.5F, 110);
        binnen(helper, u3, 190, 348, "scale 3");

        ToetsenIndeling.Uitkomst u4 = ToetsenIndeling.kies(r, 110, 258, 0.5F, 110);
        binnen(helper, u4, 110, 258, "scale 4");
        // Uncut columns get only 100 units at scale 1 and 136 at 0.75, below 145; at 0.5 they get
        // 210.
        helper.assertTrue(u4.schaal() < 1F, "scale 4: shrunk");

        // Een kop staat in dezelfde kolom als zijn eerste toets.
        for (ToetsenIndeling.Uitkomst u : new ToetsenIndeling.Uitkomst[]{u2, u3, u4})
            for (int i = 0; i < r.size(); i++) if (r.get(i).kop())
                helper.assertTrue(i + 1 < r.size() && u.plekken().get(i + 1).kolom() == u.plekken().get(i).kolom(),
                        "header stays with its first key");

        // Geen paneel als het niet past of als er geen toetsen zijn.
        helper.assertTrue(ToetsenIndeling.kies(r, 40, 258, 0.5F, 110) == null, "40 px wide: no panel");
        // Only scale 1 is allowed, leaving 66 units per column, too little for 318 over three
        // columns.
        helper.assertTrue(ToetsenIndeling.kies(r, 110, 100, 1F, 110) == null, "no shrinking and too low: no panel");
        helper.assertTrue(ToetsenIndeling.kies(List.of(), 300, 300, 0.5F, 110) == null, "no keys: no panel");

        helper.succeed();
    }
}
