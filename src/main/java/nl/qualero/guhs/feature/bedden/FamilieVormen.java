/*
 * Holds the shape data for the family beds in a static map that is filled once when the class
 * loads, keyed by id in insertion order. Each Vorm gives the grid size in cells, the collision
 * boxes for each cell index, and the sleeping spots. Only the guh_hoofdbank entry is defined.
 */
package nl.qualero.guhs.feature.bedden;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * De vormen van de familiebedden: per id de afmeting in cellen, de botsvorm per cel (voor
 * FACING NORTH, in pixels) en de slaapvakjes. Elke vorm wordt een eigen {@link FamilieBedBlock}.
 */
public final class FamilieVormen {

    /**
     * Een vorm van {@code sx} bij {@code sy} bij {@code sz} cellen. {@code blokjes} houdt per
     * celdeel ({@code x + sx*(z + sz*y)}) de kubusjes {x1, y1, z1, x2, y2, z2}.
     */
    public record Vorm(int sx, int sy, int sz, Map<Integer, List<double[]>> blokjes, List<Vakjes.Vakje> vakjes) {

        /** Alle celdelen van het rooster. */
        public int[] cellen() {
            // Indices run from 0 to sx*sy*sz-1; for the bench that is 0 to 9.
            int[] c = new int[sx * sy * sz];
            for (int i = 0; i < c.length; i++) c[i] = i;
            return c;
        }

        /** De kubusjes van één celdeel (leeg als de cel geen botsvorm heeft). */
        public List<double[]> blokjes(int deel) {
            // A cell without an entry yields an immutable empty list, never null.
            return blokjes.getOrDefault(deel, List.of());
        }
    }

    /** Alle vormen, op id; de volgorde is die van de registratie. */
    public static final Map<String, Vorm> VORMEN = new LinkedHashMap<>();

    static {
        // De guh-hoofdbank: 5 breed en 2 diep. Achter (z 0) de rugleuning, voor (z 1, de rij
        // van het anker) de zitting. Drie plekjes voor guhs en twee voor Blubs ertussen.
        Map<Integer, List<double[]>> bank = new LinkedHashMap<>();
        // With sx 5, sy 1 and sz 2, the index x + 5*z puts the back row at 0 to 4 and the front
        // row at 5 to 9. Back cells get the seat base plus a backrest over the rear six pixels
        // that reaches up to 20, above the cell's own height.
        for (int x = 0; x < 5; x++) {
            List<double[]> achter = new ArrayList<>();
            achter.add(new double[]{0, 0, 0, 16, 9, 16});
            achter.add(new double[]{0, 9, 0, 16, 20, 6});
            bank.put(x, achter);
            bank.put(x + 5, List.<double[]>of(new double[]{0, 0, 0, 16, 9, 16}));
        }
        // The grid sizes given here must match the index formula used for the bench map, or the
        // boxes land in the wrong cells.
        VORMEN.put("guh_hoofdbank", new Vorm(5, 1, 2, bank, List.of(
                new Vakjes.Vakje(0.5, 0.5625, 1.0, Vakjes.Soort.GUH),
                new Vakjes.Vakje(1.5, 0.5625, 1.0, Vakjes.Soort.BLUB),
                new Vakjes.Vakje(2.5, 0.5625, 1.0, Vakjes.Soort.GUH),
                new Vakjes.Vakje(3.5, 0.5625, 1.0, Vakjes.Soort.BLUB),
                new Vakjes.Vakje(4.5, 0.5625, 1.0, Vakjes.Soort.GUH))));
    }

    private FamilieVormen() {}
}
